/*
 * Holds one device's name and the interface names read for it from the config file; Parse fills
 * the set after construction.
 */
package network;

import java.util.HashSet;

public class Device {

    public final String name;
    public final HashSet<String> interfaceSet;

    public Device(String name) {
        this.name = name;
        this.interfaceSet = new HashSet<>();
    }

    @Override
    public String toString() {
        return "Device{" +
                "name='" + name + '\'' +
                ", interfaceSet=" + interfaceSet +
                '}';
    }
}
