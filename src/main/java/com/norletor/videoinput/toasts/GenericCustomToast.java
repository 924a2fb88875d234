/*
 * Builds a toast from the extras of a show intent: an optional progress bar, a message, and ignore
 * and accept buttons whose clicks dismiss the toast through its manager with the matching reason.
 * Each part is described by a BundleString read from the intent's extras, and an optional timeout
 * extra overrides the inherited auto-dismiss time. The height reported for stacking grows with the
 * number of lines in the message.
 */
package com.norletor.videoinput.toasts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletor.videoinput.R;

/**
 * Generic external custom toast support for others in use with video
 * input service.
 */
public class GenericCustomToast extends AbstractCustomToast {

    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_MESSAGE_TEXT = "message_text";
    public static final String EXTRA_IGNORE = "ignore";
    public static final String EXTRA_IGNORE_ID = "ignore_id";
    public static final String EXTRA_IGNORE_TEXT = "ignore_text";
    public static final String EXTRA_ACCEPT = "accept";
    public static final String EXTRA_ACCEPT_ID = "accept_id";
    public static final String EXTRA_ACCEPT_TEXT = "accept_text";
    public static final String EXTRA_TIMEOUT = "timeout";

    private final BundleString mProgress;
    private final BundleString mMessage;
    private final BundleString mIgnore;
    private final BundleString mAccept;
    private final Integer mAutoDismissTimeout;

    /**
     * Line count of the resolved message, set in onToastCreated; it stays 1 until then, and
     * getHeight uses it.
     */
    private int mLines = 1;

    public GenericCustomToast(Intent intent) {
        // The name comes from the intent's "toast" extra, the same key the manager uses to look
        // toasts up.
        super(intent.getStringExtra("toast"),
                R.layout.generic_custom_toast);
        Bundle data = intent.getExtras();

        mProgress = new BundleString(data, EXTRA_PROGRESS, null, null);
        mMessage = new BundleString(data, EXTRA_MESSAGE, EXTRA_MESSAGE_ID,
                EXTRA_MESSAGE_TEXT);
        mIgnore = new BundleString(data, EXTRA_IGNORE, EXTRA_IGNORE_ID,
                EXTRA_IGNORE_TEXT);
        mAccept = new BundleString(data, EXTRA_ACCEPT, EXTRA_ACCEPT_ID,
                EXTRA_ACCEPT_TEXT);

        Log.d("progress: %s, message: %s, ignore: %s, accept: %s", mProgress,
                mMessage, mIgnore, mAccept);

        // Without the extra the field stays null and the inherited timeout applies; the default
        // passed to getIntExtra is computed while the field is still null, so it is the inherited
        // value.
        if (intent.hasExtra(EXTRA_TIMEOUT)) {
            mAutoDismissTimeout = intent.getIntExtra(EXTRA_TIMEOUT,
                    getAutoDismissTimeoutMillis());
            Log.d("timeout: %d", mAutoDismissTimeout);
        } else {
            mAutoDismissTimeout = null;
        }
    }

    @Override
    protected int getAutoDismissTimeoutMillis() {
        if (mAutoDismissTimeout != null) {
            return mAutoDismissTimeout;
        }

        return super.getAutoDismissTimeoutMillis();
    }

    // AbstractCustomToast Overrides

    /** {@inheritDoc} */
    @Override
    public float getHeight() {
        // Height is at least the font size per message line plus 2: with a font size of 20 and
        // three lines that is 62, or the inherited height if that is larger.
        return Math.max(super.getHeight(), mLines * getResources()
                .getDimension(R.dimen.custom_toast_font_size) + 2);
    }

    /** {@inheritDoc} */
    @Override
    protected void onToastCreated() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.toast_progress);
        progress.setVisibility(mProgress.visible ? View.VISIBLE : View.GONE);

        mMessage.setText((TextView) findViewById(R.id.toast_message));
        // Lines are counted from the resolved message, falling back to a string resource, so
        // getHeight reflects the text once the toast is created.
        String message = mMessage.toString(getResources(),
                R.string.getting_your_smartboard_ready);
        mLines = countLines(message);
        Log.d("message: %s, lines: %d", message, mLines);
        // Both buttons dismiss through the manager, which hides the toast, broadcasts the reason
        // and removes this generic toast from the registry.
        mIgnore.setText((TextView) findViewById(R.id.toast_ignore))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getManager().dismissOwnToast(
                        CustomToastManager.DISMISSED_BECAUSE_IGNORED);
            }
        });
        mAccept.setText((TextView) findViewById(R.id.toast_accept))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getManager().dismissOwnToast(
                        CustomToastManager.DISMISSED_BECAUSE_ACCEPTED);
            }
        });
    }

    /**
     * Counts newline characters plus one: null or empty text gives 1, and "a\nb\n" gives 3.
     */
    private int countLines(CharSequence s) {
        int count = 1;

        if (s != null) {
            int i = s.length();

            while (--i >= 0) {
                if (s.charAt(i) == '\n') {
                    count++;
                }
            }
        }

        return count;
    }
}
