package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that shares the app as text.
 */
public class ShareIntentFactory {

    public static Intent create(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text));
        return intent;
    }
}
