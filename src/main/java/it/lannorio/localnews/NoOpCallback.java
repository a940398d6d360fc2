package it.lannorio.localnews;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Discards both the failure and the response, closing the response.
 */
public class NoOpCallback implements Callback {
    public NoOpCallback() {
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        response.close();
    }
}
