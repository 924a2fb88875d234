// Stand-in for the display's MCU system service ("SMARTMCUService"): the board controller that
// reports cable, touch, power and remote-control events and takes the app's requests through its
// Messenger. No such service exists off the device, so Stub.asInterface gives the process's one
// stand-in Device unless it is handed a binder of this interface. The Device keeps the cable and
// touch state of the board's inputs, records every message the app sends it, and a run drives the
// device side through its public members (plug, unplug, setTouch, sendReport).
package android.os;

import com.norletor.lib.scaler.ServiceMessages.BoardUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public interface ISMARTMCUService extends IInterface {
    Messenger getMessenger() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTMCUService {
        private static final String DESCRIPTOR = "android.os.ISMARTMCUService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTMCUService asInterface(IBinder b) {
            IInterface own = b == null ? null : b.queryLocalInterface(DESCRIPTOR);
            if (own instanceof ISMARTMCUService) {
                return (ISMARTMCUService) own;
            }
            return b instanceof ISMARTMCUService ? (ISMARTMCUService) b : Device.get();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** One message the app sent to the MCU (data is a copy). */
    record Received(int what, int arg1, int arg2, Object obj, Bundle data) {
    }

    /**
     * The stand-in MCU. Message 1 subscribes replyTo to the group in arg1, 2 unsubscribes; a
     * report goes to the subscribers of its group (what / 100 * 100). Query 103 is answered with
     * one 104 per input of the board (arg2 1 on the last), to replyTo or, without one, to the
     * subscribers of group 100.
     */
    class Device extends Stub {
        private static Device sDevice;

        private final List<Received> mReceived = new ArrayList<>();
        private final Map<Integer, List<Messenger>> mSubscribers = new HashMap<>();
        private final Set<Integer> mCables = new TreeSet<>();
        private final Set<Integer> mTouch = new TreeSet<>();
        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                receive(msg);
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

        /** The inputs of the board in BoardUtils; 5 is OPS, 6 the OPS compute card. */
        public static List<Integer> inputs() {
            List<Integer> inputs = new ArrayList<>(List.of(1, 2));
            if (BoardUtils.isVGASupported()) {
                inputs.add(4);
            }
            inputs.addAll(List.of(5, 6, 7));
            if (BoardUtils.isDragon()) {
                inputs.add(8);
            }
            if (BoardUtils.isDragon() || BoardUtils.isMoose() || BoardUtils.isUSBCSupported()) {
                inputs.add(9);
            }
            if (BoardUtils.isMoose()) {
                inputs.add(10);
            }
            return inputs;
        }

        private void receive(Message msg) {
            mReceived.add(new Received(msg.what, msg.arg1, msg.arg2, msg.obj,
                    msg.peekData() == null ? null : new Bundle(msg.peekData())));
            if (msg.what == 1 && msg.replyTo != null) {
                List<Messenger> group = mSubscribers.computeIfAbsent(msg.arg1, g -> new ArrayList<>());
                if (!group.contains(msg.replyTo)) {
                    group.add(msg.replyTo);
                }
            } else if (msg.what == 2 && mSubscribers.containsKey(msg.arg1)) {
                mSubscribers.get(msg.arg1).remove(msg.replyTo);
            } else if (msg.what == 103) {
                List<Integer> inputs = inputs();
                for (int i = 0; i < inputs.size(); i++) {
                    Message status = status(inputs.get(i), i == inputs.size() - 1 ? 1 : 0);
                    if (msg.replyTo == null) {
                        report(status);
                    } else {
                        send(msg.replyTo, status);
                    }
                }
            }
        }

        private Message status(int source, int last) {
            Message msg = Message.obtain(null, 104, source, last);
            msg.getData().putBoolean("videoConnected", mCables.contains(source));
            msg.getData().putBoolean("touchEnabled", mTouch.contains(source));
            return msg;
        }

        private void send(Messenger to, Message msg) {
            try {
                to.send(msg);
            } catch (RemoteException e) {
                mSubscribers.values().forEach(group -> group.remove(to));
            }
        }

        /** Sends a copy of msg to every subscriber of its group. */
        public void report(Message msg) {
            List<Messenger> group = mSubscribers.getOrDefault(msg.what / 100 * 100, List.of());
            for (Messenger to : new ArrayList<>(group)) {
                send(to, Message.obtain(msg));
            }
        }

        /** Reports an MCU event, e.g. 102/111 (select arg1), 1009, 1016, 1203 {contrast}, 1803, 2001. */
        public void sendReport(int what, int arg1, int arg2, Bundle data) {
            Message msg = Message.obtain(null, what, arg1, arg2);
            if (data != null) {
                msg.setData(data);
            }
            report(msg);
        }

        /** A cable is plugged into the input: reports 104 to group 100 and tells the switcher. */
        public void plug(int source) {
            setCable(source, true);
        }

        public void unplug(int source) {
            setCable(source, false);
        }

        private void setCable(int source, boolean connected) {
            if (connected) {
                mCables.add(source);
            } else {
                mCables.remove(source);
            }
            report(status(source, 0));
            ISMARTVideoSwitcherService.Device.get().cableChanged(source);
        }

        /** Touch over USB on the input: reports 104 with the new touchEnabled to group 100. */
        public void setTouch(int source, boolean enabled) {
            if (enabled) {
                mTouch.add(source);
            } else {
                mTouch.remove(source);
            }
            report(status(source, 0));
        }

        public boolean hasCable(int source) {
            return mCables.contains(source);
        }

        /** Every message the app sent, in order. */
        public List<Received> getReceived() {
            return mReceived;
        }

        public List<Received> getReceived(int what) {
            List<Received> found = new ArrayList<>();
            for (Received r : mReceived) {
                if (r.what() == what) {
                    found.add(r);
                }
            }
            return found;
        }

        public List<Messenger> getSubscribers(int group) {
            return mSubscribers.getOrDefault(group, List.of());
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }
    }
}
