package it.lannorio.localnews;

import java.io.IOException;

import unnamed.h7;
import unnamed.k7;
import unnamed.va0;

/**
 * Discards both the failure and the response.
 */
class NoOpCallback implements k7 {
    public NoOpCallback() {
    }

    @Override
    public void onFailure(h7 call, IOException e) {
    }

    @Override
    public void onResponse(h7 call, va0 response) throws IOException {
    }
}
