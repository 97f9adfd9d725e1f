// Stand-in for the devices around the scanner: starts BlueCove's emulated air server (bluecove-emu, RMI port
// 8090 on localhost) and keeps N emulated devices alive and discoverable in it, N its one argument.
// Cityware started with -Dbluecove.stack=emulator joins that air and finds them.

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;

public class NearbyDevices {

	public static void main(String[] args) throws Exception {
		com.intel.bluetooth.rmi.Server.start(null);
		for (int i = 0; i < Integer.parseInt(args[0]); i++) {
			new Thread(() -> {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
					LocalDevice device = LocalDevice.getLocalDevice();
					device.setDiscoverable(DiscoveryAgent.GIAC);
					System.out.println(device.getBluetoothAddress() + "," + device.getFriendlyName());
					Thread.sleep(Long.MAX_VALUE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}
	}
}
