package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.UploadType;

import java.util.List;
import java.util.Objects;

/**
 * One upload waiting in the library's queue: the calls, the account service and the upload
 * types, where null types mean they are still to be asked.
 */
class UploadDto {

    final AccountService service;

    final List<Call> calls;

    final List<UploadType> uploads;

    UploadDto(AccountService service, List<Call> calls, List<UploadType> uploads) {
        this.service = service;
        this.calls = calls;
        this.uploads = uploads;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UploadDto)) {
            return false;
        }
        UploadDto upload = (UploadDto) o;
        return Objects.equals(service, upload.service) && Objects.equals(calls, upload.calls)
            && Objects.equals(uploads, upload.uploads);
    }

    @Override
    public int hashCode() {
        return Objects.hash(service, calls, uploads);
    }
}
