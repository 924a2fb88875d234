/*
 * Keeps a registry of named on-screen toasts, wraps each in a CustomToastWrapper and drives them
 * from broadcasts. One receiver handles the show and dismiss requests that need a permission, and
 * it forwards any other registered action to the toasts that asked for it. Toasts call back
 * through their wrapper to register actions, send messages through the MCU messenger, or show and
 * dismiss themselves. Shown toasts sit in a stack that is repositioned from the bottom up after
 * each change, and each successful show or hide is announced to all users. Generic toasts are
 * built on demand from show intents and dropped from the registry when dismissed.
 */
package com.norletor.videoinput.toasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.norletor.videoinput.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class CustomToastManager {

    private static final String TAG = "CustomToast";

    /** Custom toast manager interface for use by custom toast objects. */
    private class CustomToastWrapper
            implements ICustomToastManager, ICustomToast {

        /**
         * The toast all calls are delegated to; only createToast swaps in this wrapper as the
         * manager argument.
         */
        final ICustomToast mToast;
        /**
         * True for toasts built from a show intent; dismissToast uses it to drop the toast from
         * the registry afterwards.
         */
        final boolean mIsGeneric;

        CustomToastWrapper(ICustomToast toast) {
            this(toast, false);
        }

        CustomToastWrapper(ICustomToast toast, boolean isGeneric) {
            mToast = toast;
            mIsGeneric = isGeneric;
        }

        /** Returns whether this is a generic or custom toast object. */
        public boolean isGeneric() {
            return mIsGeneric;
        }

        // ICustomToastManager implementation

        /** {@inheritDoc} */
        @Override
        public Context getContext() {
            return mContext;
        }

        /** {@inheritDoc} */
        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        /** {@inheritDoc} */
        @Override
        public void registerForIntent(String action) {
            // Passing this wrapper, not the inner toast, means forwarded intents go through the
            // wrapper's exception handling in receiveIntent.
            CustomToastManager.this.registerForIntent(action, this);
        }

        /** {@inheritDoc} */
        @Override
        public void sendMessageToMCU(int msg, int param1, int param2,
                Object obj, Bundle data) {
            CustomToastManager.this.sendMessageToMCU(msg, param1, param2, obj,
                    data);
        }

        /** {@inheritDoc} */
        @Override
        public void showOwnToast() {
            // Goes through the manager's synchronized showToast, so the toast is restacked on top
            // and a shown broadcast follows a successful show.
            CustomToastManager.this.showToast(this);
        }

        /** {@inheritDoc} */
        @Override
        public void dismissOwnToast(int because) {
            // dismissToast hides, broadcasts, unstacks and, for generic toasts, removes the
            // wrapper from the registry.
            CustomToastManager.this.dismissToast(this, because);
        }

        // ICustomToast implementation

        /** Creates the wrapped toast using this wrapper as its manager. */
        public void createToast() {
            createToast(null);
        }

        /** {@inheritDoc} */
        @Override
        public void createToast(ICustomToastManager manager) {
            // The manager argument is not used: the inner toast is always given this wrapper, so
            // its callbacks carry the wrapper's identity for stacking and dispatch. Failures are
            // logged and swallowed, so one faulty toast does not abort the manager's constructor
            // or a show request.
            try {
                mToast.createToast(this);
            } catch (Throwable t) {
                Log.e(TAG, String.format(Locale.ROOT,
                        "Exception thrown creating custom toast: %s", name()), t);
            }
        }

        /** {@inheritDoc} */
        @Override
        public String name() {
            return mToast.name();
        }

        /** {@inheritDoc} */
        @Override
        public boolean show() {
            // Any throwable is logged and reported as not shown, so no shown broadcast is sent,
            // though showToast has already put the wrapper on the stack.
            try {
                return mToast.show();
            } catch (Throwable t) {
                Log.e(TAG, String.format(Locale.ROOT,
                        "Exception thrown showing custom toast: %s", name()), t);
                return false;
            }
        }

        /** {@inheritDoc} */
        @Override
        public boolean hide() {
            // A failing hide counts as not hidden: dismissToast then sends no dismissed broadcast
            // but still unstacks the toast.
            try {
                return mToast.hide();
            } catch (Throwable t) {
                Log.e(TAG, String.format(Locale.ROOT,
                        "Exception thrown hiding custom toast: %s", name()), t);
                return false;
            }
        }

        /** {@inheritDoc} */
        @Override
        public void receiveIntent(Intent intent) {
            // Exceptions are contained per toast, so the receiver loop still reaches the remaining
            // toasts registered for the action.
            try {
                mToast.receiveIntent(intent);
            } catch (Throwable t) {
                Log.e(TAG, String.format(Locale.ROOT,
                        "Exception thrown by custom toast: %s receiving"
                        + " action: %s", name(), intent.getAction()), t);
            }
        }

        /** {@inheritDoc} */
        @Override
        public float getHeight() {
            try {
                return mToast.getHeight();
            } catch (Throwable t) {
                Log.e(TAG, String.format(Locale.ROOT,
                        "Exception thrown getting height of custom toast: %s",
                        name()), t);
                // With a fallback height of 1, unstack's running bottom still advances by 1 plus
                // spacing instead of the layout pass failing.
                return 1;
            }
        }

        /** {@inheritDoc} */
        @Override
        public void setPosition(float bottom) {
            try {
                mToast.setPosition(bottom);
            } catch (Throwable t) {
                Log.e(TAG, String.format(Locale.ROOT,
                        "Exception thrown setting position of custom toast: %s",
                        name()), t);
            }
        }
    }

    // Reason toast was dismissed
    public static final int DIMSMISED_BECAUSE_CANCELLED    = -1;
    public static final int DISMISSED_BECAUSE_TIMEOUT      = 0;
    public static final int DISMISSED_BECAUSE_ACCEPTED     = 1;
    public static final int DISMISSED_BECAUSE_IGNORED      = -2;

    /**
     * Maps a reason code to its constant's name for logging; any other value, for example 5, gives
     * "DISMISSED_BECAUSE_UNKNOWN (5)".
     */
    private static final String getDismissedBecauseString(int because) {
        switch(because) {
            case DISMISSED_BECAUSE_ACCEPTED:
                return "DISMISSED_BECAUSE_ACCEPTED";

            case DISMISSED_BECAUSE_IGNORED:
                return "DISMISSED_BECAUSE_IGNORED";

            case DIMSMISED_BECAUSE_CANCELLED:
                return "DIMSMISED_BECAUSE_CANCELLED";

            case DISMISSED_BECAUSE_TIMEOUT:
                return "DISMISSED_BECAUSE_TIMEOUT";

            default:
                return String.format(Locale.ROOT, "DISMISSED_BECAUSE_UNKNOWN"
                        + " (%d)", because);
        }
    }

    private final Context mContext;
    private final Messenger mMessenger;
    /**
     * Registry keyed by toast name; a later add with the same name replaces the earlier wrapper.
     */
    private final HashMap<String, CustomToastWrapper> mCustomToasts =
            new HashMap<String, CustomToastWrapper>();
    /**
     * Maps each action to its registered wrappers in registration order; a wrapper that registers
     * the same action twice receives it twice.
     */
    private final HashMap<String, ArrayList<CustomToastWrapper>>
            mRegisteredToastIntents =
            new HashMap<String, ArrayList<CustomToastWrapper>>();

    /** Stack of visible custom toasts, last on top. */
    private final Vector<CustomToastWrapper> mStack =
            new Vector<CustomToastWrapper>();

    /**
     * One receiver serves both registrations in the constructor, so it gets the show and dismiss
     * actions as well as the actions that toasts requested.
     */
    private final BroadcastReceiver mBroadcastReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.norletor.videoinput.SHOW_CUSTOM_TOAST")) {
                onShowCustomToastAction(intent);
            } else if (action.equals(
                    "com.norletor.videoinput.DISMISS_CUSTOM_TOAST")) {
                onDismissCustomToastAction(intent);
            } else {
                // Any other action is one that a toast registered; each registered wrapper
                // receives the intent in turn.
                Iterator<CustomToastWrapper> i = mRegisteredToastIntents.get(
                        action).iterator();

                while (i.hasNext()) {
                    CustomToastWrapper toast = i.next();
                    toast.receiveIntent(intent);
                }
            }
        }
    };

    public CustomToastManager(Context context, Messenger messenger) {
        // The application context is used for receiver registration, resources and broadcasts for
        // the manager's whole lifetime.
        mContext = context.getApplicationContext();
        mMessenger = messenger;

        // Create built-in getting ready toast
        addCustomToast(new GettingReadyToast());

        // Register
        IntentFilter filter = new IntentFilter();

        // Add actions for showing and dismissing custom toasts, which only senders holding the
        // app's custom toast permission may use
        filter.addAction("com.norletor.videoinput.SHOW_CUSTOM_TOAST");
        filter.addAction("com.norletor.videoinput.DISMISS_CUSTOM_TOAST");
        mContext.registerReceiver(mBroadcastReceiver, filter,
                "com.norletor.videoinput.permission.CUSTOM_TOAST", null);

        // Add external actions for custom toasts
        filter = new IntentFilter();
        // Built from the actions registered at this point, after the built-in toast was created;
        // actions registered later are recorded for dispatch but are not added to this filter.
        Iterator<String> actions =
                mRegisteredToastIntents.keySet().iterator();

        while (actions.hasNext()) {
            String action = actions.next();
            filter.addAction(action);
        }

        // Register broadcast receiver
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Appends the wrapper to the action's list, creating the list on first use; this only updates
     * dispatch bookkeeping and leaves the receiver's filter unchanged.
     */
    private synchronized void registerForIntent(String action,
            CustomToastWrapper toast) {
        ArrayList<CustomToastWrapper> registered =
                mRegisteredToastIntents.get(action);

        if (registered == null) {
            registered = new ArrayList<CustomToastWrapper>();
            mRegisteredToastIntents.put(action, registered);
        }

        registered.add(toast);
        Log.d(TAG, String.format(Locale.ROOT,
                "manager: registered action %s for toast %s", action,
                toast.name()));
    }

    private CustomToastWrapper addCustomToast(ICustomToast customToast) {
        return addCustomToast(customToast, false);
    }

    /**
     * Wraps the toast, stores it under its own name, then creates it, so the toast is already in
     * the registry while its creation code runs.
     */
    private synchronized CustomToastWrapper addCustomToast(
            ICustomToast customToast, boolean isGeneric) {
        String name = customToast.name();
        Log.d(TAG, String.format(Locale.ROOT,
                "manager: added new %s toast: %s",
                isGeneric ? "generic" : "custom", name));
        CustomToastWrapper wrapped = new CustomToastWrapper(
                customToast,
                isGeneric);
        mCustomToasts.put(name, wrapped);
        wrapped.createToast();
        return wrapped;
    }

    /**
     * An unknown name that starts with "generic:" builds, registers and creates a
     * GenericCustomToast from this intent's extras before showing it. A known name is shown as
     * already built, so extras on a repeated show are not applied.
     */
    private void onShowCustomToastAction(Intent intent) {
        String name = intent.getStringExtra("toast");

        if (name != null) {
            CustomToastWrapper toast = mCustomToasts.get(name);

            // No toast registered with this name
            if (toast == null) {
                // Names with the generic prefix create a generic custom toast
                if (name.startsWith("generic:")) {
                    toast = createGenericToastFromIntent(intent);
                }
            }

            // Show toast if found
            if (toast != null) {
                showToast(toast);
            } else {
                Log.e(TAG, "Can't show not found custom toast with name: " +
                        name);
            }
        } else {
            Log.w(TAG, "Ignored ACTION_SHOW_CUSTOM_TOAST missing EXTRA_TOAST");
        }
    }

    /**
     * A dismiss broadcast always uses the cancelled reason; unknown names are only logged, and no
     * generic toast is created.
     */
    private void onDismissCustomToastAction(Intent intent) {
        String name = intent.getStringExtra("toast");

        if (name != null) {
            CustomToastWrapper toast = mCustomToasts.get(name);

            if (toast != null) {
                dismissToast(toast, DIMSMISED_BECAUSE_CANCELLED);
            } else {
                Log.e(TAG,
                        "Can't dismiss not found custom toast with name: " +
                        name);
            }
        } else {
            Log.w(TAG,
                "Ignored ACTION_DISMISS_CUSTOM_TOAST missing EXTRA_TOAST");
        }
    }

    /**
     * Marked generic so that dismissToast removes it from the registry after it is dismissed.
     */
    private CustomToastWrapper createGenericToastFromIntent(Intent intent) {
        return addCustomToast(new GenericCustomToast(intent), true);
    }

    /**
     * Hides every registered toast, clears the registry and the stack, and unregisters the
     * receiver; one unregister call removes both registrations of this receiver.
     * mRegisteredToastIntents is left as it is.
     */
    public synchronized void onDestroy() {
        Iterator<CustomToastWrapper> i = mCustomToasts.values().iterator();

        while (i.hasNext()) {
            CustomToastWrapper toast = i.next();
            toast.hide();
        }

        mCustomToasts.clear();
        mStack.clear();
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /** Removes toast from stack, optionally restacks toast at top of stack,
     * then repositions all stacked toasts.
     * @param toast custom toast to remove from stack
     * @param restack if true, restack toast at top of stack. If false, keep
     *                toast off stack.
     */
    private synchronized void unstack(CustomToastWrapper toast,
            boolean restack) {
        // Ensure unstacked
        int index = mStack.indexOf(toast);

        // Remove existing position in the stack
        if (index >= 0) {
            // removeElementAt keeps the order of the toasts above, which only move down in the
            // recomputed layout.
            mStack.removeElementAt(index);
        }

        // Add to top of the stack
        if (restack) {
            // Restacking puts the toast last, which is the top, even if it was already shown lower
            // down.
            mStack.addElement(toast);
        }

        // Restack by positioning them automatically
        float bottom
                = mContext.getResources().getDimension(
                        R.dimen.overlaytoast_margin_bottom);
        // Positions are assigned from the bottom up: each toast's bottom is the running value,
        // which then grows by its height plus the spacing. With a margin of 40, spacing of 8 and
        // heights 60 and 50, the toasts get bottoms 40 and 108.
        float spacing = mContext.getResources()
                .getDimension(R.dimen.custom_toast_spacing_vert);

        Iterator<CustomToastWrapper> i = mStack.iterator();

        while (i.hasNext()) {
            CustomToastWrapper next = i.next();
            next.setPosition(bottom);
            bottom += next.getHeight() + spacing;
        }
    }

    /**
     * Restacks before showing, so the toast's position is set first; the shown broadcast carries
     * the name in the "toast" extra and is sent only when show returns true.
     */
    private synchronized void showToast(CustomToastWrapper toast) {
        String name = toast.name();
        Log.d(TAG, String.format(Locale.ROOT,
                "manager: show toast with name: %s", name));

        // Unstack and place back on top
        unstack(toast, true);

        // Show toast view
        if (toast.show()) {
            // Notify that custom toast is shown
            Intent intent = new Intent();
            intent.setAction("com.norletor.videoinput.CUSTOM_TOAST_SHOWN");
            intent.putExtra("toast", name);
            mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        }
    }

    /**
     * Hides first and broadcasts the name and reason only if hide returned true; unstacking,
     * repositioning the rest and removing generic toasts happen either way.
     */
    private synchronized void dismissToast(CustomToastWrapper toast,
            int because) {
        String name = toast.name();
        Log.d(TAG, String.format(Locale.ROOT,
                "manager: dismiss toast with name: %s because: %s (%d)", name,
                getDismissedBecauseString(because), because));

        // Hide toast
        if (toast.hide()) {
            // Notify that custom toast is dismissed
            Intent intent = new Intent();
            intent.setAction("com.norletor.videoinput.CUSTOM_TOAST_DISMISSED");
            intent.putExtra("toast", name);
            intent.putExtra("because", because);
            mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        }

        // Unstack toast
        unstack(toast, false);

        // Remove generic from list
        if (toast.isGeneric()) {
            // Because removal is by name, a later show with the same "generic:" name builds a
            // fresh toast from that intent.
            mCustomToasts.remove(name);
            Log.d(TAG, String.format(Locale.ROOT,
                    "manager: removed generic toast: %s", name));
        }
    }

    /**
     * Builds a Message with no target handler that carries what, arg1, arg2 and obj; the bundle is
     * attached only when it is non-null. A RemoteException is logged and not passed to the caller.
     */
    private void sendMessageToMCU(int msg, int param1, int param2, Object obj,
            Bundle data) {
        Message theMessage = Message.obtain(null, msg, param1, param2, obj);

        if (data != null) {
            theMessage.setData(data);
        }

        try {
            mMessenger.send(theMessage);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to send message to MCU with type=" + msg, e);
        }
    }


}
