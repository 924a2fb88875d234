// Stand-in for the display's video switcher system service ("SMARTVideoSwitcherService"): it
// switches the scaler to an input and reports the signal state of the active input. No such
// service exists off the device, so Stub.asInterface gives the process's one stand-in Device
// unless it is handed a binder of this interface. The Device follows the cable state of the MCU
// stand-in (ISMARTMCUService.Device) and a run drives or reads it through its public members.
package android.os;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISMARTVideoSwitcherService extends IInterface {
    Messenger getMessenger() throws RemoteException;

    void registerToEventListener(Messenger listener) throws RemoteException;

    void deregisterFromEventListener(Messenger listener) throws RemoteException;

    void SetVideoSource(int source, boolean preview, int arg) throws RemoteException;

    Bitmap getVideoInputScreenCapture() throws RemoteException;

    boolean isResumedFromSuspendToRam(boolean arg) throws RemoteException;

    boolean isActiveVideoSourceStabled() throws RemoteException;

    int getCurrentActiveVideoSource() throws RemoteException;

    String getSystemPropertyString(String key) throws RemoteException;

    void setSystemPropertyString(String key, String value) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTVideoSwitcherService {
        private static final String DESCRIPTOR = "android.os.ISMARTVideoSwitcherService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTVideoSwitcherService asInterface(IBinder b) {
            IInterface own = b == null ? null : b.queryLocalInterface(DESCRIPTOR);
            if (own instanceof ISMARTVideoSwitcherService) {
                return (ISMARTVideoSwitcherService) own;
            }
            return b instanceof ISMARTVideoSwitcherService ? (ISMARTVideoSwitcherService) b : Device.get();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** One SetVideoSource call as the app made it. */
    record SetVideoSourceCall(int source, boolean preview, int arg) {
    }

    /** The stand-in switcher. Its messages go out and come in on the main Looper. */
    class Device extends Stub {
        private static final int[] COLOURS = {Color.BLACK, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA,
                0xFF00ACC1, 0xFF00897B, 0xFFE53935, 0xFFFDD835, 0xFF6D4C41, 0xFFD81B60};
        private static Device sDevice;

        /** The active video window reported with message 22. */
        public final Rect window = new Rect(0, 0, 1920, 1080);
        /** Answer of isResumedFromSuspendToRam. */
        public boolean resumedFromSuspendToRam = false;
        /** The input the app last reported as selected (its answer to message 30), -1 before. */
        public int selectedInputReported = -1;
        public final List<SetVideoSourceCall> setVideoSourceCalls = new ArrayList<>();
        /** Inputs whose cable carries no signal (the device on it is off): they never lock. */
        public final Set<Integer> noSignal = new HashSet<>();

        private final List<Messenger> mListeners = new ArrayList<>();
        private final Map<String, String> mProperties = new HashMap<>();
        private int mActiveSource = 0;
        /** The scaler takes this long to lock on to an input's signal. */
        public static final long LOCK_MILLIS = 1000;
        private boolean mLocked = false;
        private final Handler mLock = new Handler(Looper.getMainLooper());
        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 27) {
                    sendEvent(22, 0, 0, new Rect(window));
                } else if (msg.what == 30) {
                    selectedInputReported = msg.arg1;
                }
            }
        });

        public static synchronized Device get() {
            if (sDevice == null) {
                sDevice = new Device();
            }
            return sDevice;
        }

        /** Drops the device; the next get() makes a fresh one. */
        public static synchronized void reset() {
            sDevice = null;
        }

        /** A frame of the given input: a solid colour per input (black for none). */
        public static Bitmap frame(int source) {
            Bitmap bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(frameColour(source));
            return bitmap;
        }

        public static int frameColour(int source) {
            return source > 0 && source < COLOURS.length ? COLOURS[source] : Color.BLACK;
        }

        /** Sends an event (e.g. 24 freeze request, 30 selected-input request) to the listeners. */
        public void sendEvent(int what, int arg1, int arg2, Object obj) {
            for (Messenger listener : new ArrayList<>(mListeners)) {
                Message msg = Message.obtain(null, what, arg1, arg2, obj);
                try {
                    listener.send(msg);
                } catch (RemoteException e) {
                    mListeners.remove(listener);
                }
            }
        }

        /** Called by the MCU stand-in when a cable is plugged or unplugged. */
        public void cableChanged(int source) {
            if (source == mActiveSource || (source == 6 && mActiveSource == 5)) {
                lockOn();
            }
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void registerToEventListener(Messenger listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        @Override
        public void deregisterFromEventListener(Messenger listener) {
            mListeners.remove(listener);
        }

        @Override
        public void SetVideoSource(int source, boolean preview, int arg) {
            setVideoSourceCalls.add(new SetVideoSourceCall(source, preview, arg));
            mActiveSource = source;
            lockOn();
        }

        /** Reports 2 (unstable) at once without a cable or signal, else 1 (stable) once the signal locks. */
        private void lockOn() {
            mLocked = false;
            mLock.removeCallbacksAndMessages(null);
            if (!hasCable() || noSignal.contains(mActiveSource)) {
                sendEvent(13, 2, 0, null);
                return;
            }
            mLock.postDelayed(() -> {
                mLocked = true;
                sendEvent(13, 1, 0, null);
            }, LOCK_MILLIS);
        }

        @Override
        public Bitmap getVideoInputScreenCapture() {
            return frame(isActiveVideoSourceStabled() ? mActiveSource : 0);
        }

        @Override
        public boolean isResumedFromSuspendToRam(boolean arg) {
            return resumedFromSuspendToRam;
        }

        /**
         * Stable when the active input has a cable (OPS 5 also carries the compute card 6) and the
         * signal has locked.
         */
        @Override
        public boolean isActiveVideoSourceStabled() {
            return mLocked && hasCable();
        }

        private boolean hasCable() {
            ISMARTMCUService.Device mcu = ISMARTMCUService.Device.get();
            return mcu.hasCable(mActiveSource) || (mActiveSource == 5 && mcu.hasCable(6));
        }

        @Override
        public int getCurrentActiveVideoSource() {
            return mActiveSource;
        }

        @Override
        public String getSystemPropertyString(String key) {
            return mProperties.containsKey(key) ? mProperties.get(key) : SystemProperties.get(key, null);
        }

        @Override
        public void setSystemPropertyString(String key, String value) {
            mProperties.put(key, value);
        }
    }
}
