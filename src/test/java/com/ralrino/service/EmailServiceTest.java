/*
 * Tests the e-mail account service. It cannot be connected and is left out of the list the
 * resolver gives for true. Its mailto URI carries the chat and the paths of the shared files. Its
 * upload reports both nothing to send and no mail program as processed errors. recording()
 * supplies a call that has one chat line and two snapshots.
 */
package com.ralrino.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ralrino.FxTestSupport;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.UploadException;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class EmailServiceTest extends FxTestSupport {

    @Test
    void sharingByMailHandsTheCallToTheMailProgram() throws Exception {
        EmailService email = (EmailService) bean(AccountServiceResolver.class).getService(AccountType.EMAIL);
        assertFalse(email.isConnectible());
        // The list for true leaves out the service that cannot connect.
        assertFalse(bean(AccountServiceResolver.class).getServices(true).contains(email));
        Call call = recording();
        File snapshots = bean(CallService.class).getSnapDirectory(call);

        URI all = email.getMailUri(call, Arrays.asList(UploadType.AUDIO, UploadType.TEXT, UploadType.SNAPSHOT));
        assertEquals("mailto", all.getScheme());
        // The body joins its lines with CRLF: the chat as sender and text, then the call file's
        // absolute path, then each snapshot path in order.
        assertEquals("?subject=" + call.getTitle() + "&body=alice: hello there\r\n" + call.getFile().getAbsolutePath()
                + "\r\n" + new File(snapshots, "1.jpg").getAbsolutePath() + "\r\n" + new File(snapshots, "2.jpg").getAbsolutePath(),
                all.getSchemeSpecificPart());
        // With AUDIO alone the body is only the call file's path.
        assertEquals("?subject=" + call.getTitle() + "&body=" + call.getFile().getAbsolutePath(),
                email.getMailUri(call, Collections.singletonList(UploadType.AUDIO)).getSchemeSpecificPart());
    }

    @Test
    void nothingToSendOrNoMailProgramIsReportedAsFinal() throws Exception {
        EmailService email = bean(EmailService.class);
        LocaleMessageSource messages = bean(LocaleMessageSource.class);
        List<Call> calls = Collections.singletonList(recording());

        // A request for VIDEO alone gives the empty-account error naming E-mail.
        UploadException empty = assertThrows(UploadException.class, () -> email.upload(calls, Collections.singletonList(UploadType.VIDEO)));
        assertEquals(messages.getMessage("error.account.empty", "E-mail"), empty.getMessage());
        // isProcessed marks the error as final.
        assertTrue(empty.isProcessed());

        // This part is skipped where the desktop has a mail handler, since upload would open it.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL), "a mail program is set up here");
        UploadException noProgram = assertThrows(UploadException.class, () -> email.upload(calls, Collections.singletonList(UploadType.AUDIO)));
        assertEquals(messages.getMessage("error.email.program"), noProgram.getMessage());
        assertTrue(noProgram.isProcessed());
    }
}
