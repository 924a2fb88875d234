// Stand-in for the display's input filter system service ("SMARTInputFilter") that captures the
// screen. No such service exists off the device, so Stub.asInterface gives the process's one
// stand-in Device unless it is handed a binder of this interface; its capture of the display is
// the frame of the switcher stand-in's active input.
package android.os;

import android.graphics.Bitmap;

public interface ISMARTInputFilter extends IInterface {
    Bitmap getScreenCapture(int display) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTInputFilter {
        private static final String DESCRIPTOR = "android.os.ISMARTInputFilter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTInputFilter asInterface(IBinder b) {
            IInterface own = b == null ? null : b.queryLocalInterface(DESCRIPTOR);
            if (own instanceof ISMARTInputFilter) {
                return (ISMARTInputFilter) own;
            }
            return b instanceof ISMARTInputFilter ? (ISMARTInputFilter) b : Device.get();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Device extends Stub {
        private static Device sDevice;

        public static synchronized Device get() {
            if (sDevice == null) {
                sDevice = new Device();
            }
            return sDevice;
        }

        @Override
        public Bitmap getScreenCapture(int display) {
            return ISMARTVideoSwitcherService.Device.get().getVideoInputScreenCapture();
        }
    }
}
