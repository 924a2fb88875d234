/*
 * Subclass of MonitorViewActivity adding no members; it inherits all behavior.
 */
package com.norletor.videoinput;

public class MonitorViewActivityResizable extends MonitorViewActivity {
}
