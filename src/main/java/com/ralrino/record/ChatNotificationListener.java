/*
 * Watches one Skype call's status. When the call becomes in progress and message sending is
 * enabled for the tracker's conversation type, it asks the tracker to send a chat message to the
 * call partner; other statuses are ignored.
 */
package com.ralrino.record;

import com.ralrino.service.SettingService;
import com.skype.Call;
import com.skype.CallStatusChangedListener;
import com.skype.SkypeException;
import com.skype.User;

public class ChatNotificationListener implements CallStatusChangedListener {

    private SettingService settingService;

    private CallTracker callTracker;

    private Call call;

    public ChatNotificationListener(Call call, CallTracker callTracker, SettingService settingService) {
        this.call = call;
        this.callTracker = callTracker;
        this.settingService = settingService;
    }

    @Override
    public void statusChanged(Call.Status status) throws SkypeException {
        if (status == Call.Status.INPROGRESS && settingService.getMessageSend(callTracker.getType())) {
            // Covers just the partner, so there is one send per INPROGRESS event, and a repeated
            // event sends again.
            for (User user : new User[] { call.getPartner() }) {
                callTracker.sendChatMessage(user);
            }
        }
    }
}
