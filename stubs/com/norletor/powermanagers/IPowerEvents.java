// Stand-in for the display's power event source interface.
package com.norletor.powermanagers;

public interface IPowerEvents {
}
