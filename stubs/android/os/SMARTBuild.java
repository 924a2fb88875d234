// Stand-in for the display's build identity. The Phantom Train build is the PhT board, so it
// reads the same system property as BoardUtils.isPhT(): stub.board = "pht".
package android.os;

public class SMARTBuild {
    public static boolean isPhantomTrain() {
        return "pht".equals(SystemProperties.get("stub.board"));
    }
}
