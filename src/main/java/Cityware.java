/*
 * Repeatedly runs Bluetooth device inquiries and logs each device found, with its name, date and
 * time, both to standard output and as a form-encoded upload to a logging server. The constructor
 * reads options and the local adapter address, then loops forever. Each pass starts a general
 * inquiry and waits on a monitor until inquiryCompleted wakes it. Meanwhile deviceDiscovered fills
 * a growable array and queues address-only entries; the loop then optionally looks up names,
 * clears the array and calls sendData. Entries build up in one shared query string numbered by
 * queue_size, which is reset only after a successful upload or in offline mode.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class Cityware implements DiscoveryListener {
	
	// object used for waiting
	private Object lock=new Object();

	// array containing the devices discovered
	private RemoteDevice[] vecDevices;
	private DiscoveryAgent agent;

	private SimpleDateFormat date;
	
	private boolean verbose;
	private boolean getnames;
	private boolean offline;
	private String source;
	private String server;
	private String password;

	private myURLencode Encoder;
	
	/**
	 * Concatenated "&Key<n>=value" fields waiting for upload, where n runs from 1 to queue_size so
	 * every entry gets distinct parameter names.
	 */
	private String queue;
	private int queue_size;

	public static void main(String[] args) {

		new Cityware(args);
	}

	public Cityware(String[] args){

		try {
			// Initialise global variables
			queue = "";
			queue_size = 0;


			// Parse command line arguements
			// This function sets the variables "verbose", "getnames", "offline", "server", and "password"

			parseArguements(args);



			// get the local device
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			source = localDevice.getBluetoothAddress();


			// create array of remote devices
			vecDevices = new RemoteDevice[128];			

			agent = localDevice.getDiscoveryAgent();

			// add the local device itself to the queue
			this.enqueue(localDevice.getBluetoothAddress(), localDevice.getFriendlyName());

		}
		catch (Exception e) {
			System.err.println("An initialisation error has occured.  Is your Bluetooth enabled?");
			System.exit(1);
		}
		// Each pass is one inquiry followed by one upload attempt. If the upload fails, the queue
		// is kept and the next pass appends to it.
		while (true) {
			try {
				
				// The inquiry is started while holding the monitor. A callback on another thread
				// cannot enter its synchronized block to notify until wait() releases the monitor.
				synchronized(lock){
					agent.startInquiry(DiscoveryAgent.GIAC, this);
					lock.wait();
				}
			}
			catch (Exception e) {
				// After this failure the loop still processes the array and attempts an upload.
				System.out.println("Cannot start Bluetooth discovery.  Try reseting your Bluetooth dongle.");
			}

			for (int i=0; i < vecDevices.length && vecDevices[i] != null; i++) {
				RemoteDevice rd=vecDevices[i];
				String name;
				// With -n, a device has only the address-only entry from deviceDiscovered.
				// Otherwise each device is logged twice per pass.
				if (getnames) {
					try {
						// Passing true asks the remote device itself. A failed lookup or the text
						// "null" becomes "(unknown)".
						name = rd.getFriendlyName(true);
						if (name.equals("null") || name.equals(null)) {
							name = "(unknown)";
						};
					} catch (Exception e) {
						name = "(unknown)";
					}

					this.enqueue(rd.getBluetoothAddress(), name);
				}
				// Clearing every used slot lets the next inquiry refill the array from index 0.
				vecDevices[i] = null;
			}

			this.sendData(queue);

		}

	}

	/**
	 * Defaults are reset first. Options are read only while arguments start with "-", and -s and
	 * -p consume the following argument. When no password was given and the mode is not offline,
	 * it prompts on standard input until a non-empty line arrives. End of input or a read error
	 * exits with status 1.
	 */
	public void parseArguements(String[] args) {

		//Initialise variables

		this.verbose = false;
		this.getnames = true;
		this.offline = false;
		this.server = "http://logserver.example/DBAdmin/Log.php";
		this.password = "";

		// Parse command line arguments

		int i = 0;
		while (i < args.length && args[i].startsWith("-")) {
			String arg = args[i++];


			if (arg.equals("-v")) {
				verbose=true; }

			if (arg.equals("-f")) {
				offline=true; }

			if (arg.equals("-n")) {
				getnames=false; }

			if (arg.equals("-h")) {
				System.out.println("");
				System.out.println("");
				System.out.println("This is the Cityware utility that allows you to scan for nearby devices and store the data locally.");
				System.out.println("Developed by Jane Doe, Example Institute, 2008.");
				System.out.println("");
				System.out.println("Usage:");
				System.out.println("");
				System.out.println("-h             : Prints this message.");
				System.out.println("-p <password>  : Set the access password.  You can obtain it from http://accounts.example/signup");
				System.out.println("-s <server>    : Specifies a Cityware server.  If not set, the default value is used.");
				System.out.println("-v             : Verbose mode.  Prints debugging information.");
				System.out.println("-n             : No names.  Does not inquire device names.");
				System.out.println("-f             : Offline.  Do not attempt to upload data.");
				System.out.println("");
				// -h ends the program with status 0, whatever other options were given.
				System.exit(0);
			}

			if (arg.equals("-s")) {
				if (i < args.length) {
					this.server = args[i++]; }
				else {System.err.println("-s requires a parameter.  Reverting to default."); }
			}

			if (arg.equals("-p")) {
				if (i < args.length) {
					this.password = args[i++]; }
				else {System.err.println("-p requires a password.  Stopping..."); System.exit(1); }
			}

		}

		while ("".equals(password) && !offline) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				System.out.print("Please enter your password: ");
				password = in.readLine();
				if (password == null) { System.exit(1); }
			} catch (Exception e) { System.exit(1); }
		}

		


	}


	// This method is called whenever a bluetooth device has been discovered

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass deviceClass) {	

		// Queues the address at once with an empty name, then stores the device in the first free
		// slot. For example, with all 128 slots filled, i reaches 128, the array is copied to 256
		// slots and the device goes into index 128.
		this.enqueue(btDevice.getBluetoothAddress(), "");

		int i=0;
		while ( i < vecDevices.length && vecDevices[i] != null ) { i++; }
		if (i == vecDevices.length) { vecDevices = Arrays.copyOf(vecDevices, 2 * i); }
					 
		vecDevices[i] = btDevice;

	}

	// Add a device to the queue

	public void enqueue (String Address, String Name) {
		
		// Incremented before the message is built, so the first entry uses suffix 1.
		this.queue_size = this.queue_size + 1;
	
		SimpleDateFormat date_format;
		String date;
		String time;
		
		date_format = new SimpleDateFormat("yyyy-MM-dd");
		date = date_format.format(new Date());
		
		date_format = new SimpleDateFormat("HH:mm:ss");
		time = date_format.format(new Date());
		
		System.out.println(date + "," + time +"," + Address + "," + Name);
		
		// For the third entry this gives "&Data3=<address>&Name3=<encoded
		// name>&Date3=...&Time3=...&Context_type3=101". Of these values, only the name is passed
		// through the encoder.
		String msg = "&Data" + this.queue_size + "=" + Address + "&Name" + this.queue_size + "=" + myURLencode.encode(Name) + "&Date" + this.queue_size + "=" + date + "&Time" + this.queue_size + "=" + time + "&Context_type" + this.queue_size + "=101";
		
		queue = queue + msg;
	
	}


	// Send the data to the server

	public void sendData(String data) {
		
		boolean failed;
		failed = false;

		// Offline mode discards the queued entries instead of keeping them.
		if (this.offline) {

				// Clear the queue
				this.queue = "";
				this.queue_size = 0;

				// Display a message (if required)

				if (this.verbose) {
					System.out.println("In offline mode, not uploading");
				}

				return;
			}

		String date;
		String time;
		try {
			// Call the web page, put it on a string
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
			date = date_format.format(new Date());
			
			date_format = new SimpleDateFormat("HH:mm:ss");
			time = date_format.format(new Date());
			
			data = "&Date_now=" + date + "&Time_now=" + time + data;
			
			// The final body is "Source=<local address>&p=<encoded
			// password>&Date_now=...&Time_now=..." followed by the queued entries, which each
			// already begin with "&".
			data = "Source=" + this.source + "&p=" + myURLencode.encode(this.password) + data;

			URL httpurl = new URL(this.server);
			URLConnection httpconn;
			
			httpconn = httpurl.openConnection();
			// With output enabled, the written body is sent as the request body, which for an HTTP
			// URL makes it a POST.
			httpconn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(httpconn.getOutputStream());
            wr.write(data);
            wr.close();

			BufferedReader in =
					new BufferedReader(
							new InputStreamReader(
									httpconn.getInputStream()));

			String inputLine;
			String response="";

			// Response lines are joined without separators.
			while ((inputLine = in.readLine()) != null) 
				response = response + inputLine;

			if (this.verbose) {
				// the password is masked in the debugging output
				System.out.println(data.replace("&p=" + myURLencode.encode(this.password), "&p=****"));					
				System.out.println("Response - " + response);
			} else {
				// Any response containing "error" in any letter case is reported. It still counts
				// as success, so the queue is cleared.
				if (response.toLowerCase().indexOf("error") > -1) {
					System.err.println("The server reported an error - " +  response);
				}
			}

			in.close();
		}
		catch (MalformedURLException e) { System.err.println("Could not send the data.  Check that the server URL is valid."); failed=true; }
		catch (IOException e) { 
			// The queue is kept, and later entries continue its numbering from queue_size.
			System.err.println("Could not send the data: no connection available, or the the server is down. Buffering (" + this.queue_size + ")" ); 
			failed = true; }
		catch (Exception e)  { System.err.println("An error has occured."); e.printStackTrace(); failed = true; }
		finally	{

			// If nothing has failed, then clear the queue
			if (!failed) {

				// Clear the queue
				this.queue = "";
				this.queue_size = 0;

			}

		}

	}



	/**
	 * Left empty because only device inquiries are started, never service searches.
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) { }

	public void serviceSearchCompleted(int transID, int respCode) { }
	
		// if the inquiry is completed, release the lock	
		public void inquiryCompleted(int discType) {
				// Wakes the main loop for every completion type, including termination and errors,
				// so the pass goes on to upload whatever was collected.
				synchronized (lock){ lock.notify(); }

			switch (discType) {
			case DiscoveryListener.INQUIRY_COMPLETED : break;
			case DiscoveryListener.INQUIRY_TERMINATED	: System.err.println("An error has occured: INQUIRY_TERMINATED."); break;
			case DiscoveryListener.INQUIRY_ERROR : System.err.println("An error has occured:  INQUIRY_ERROR."); break;
			default : System.err.println("An error has occured: Unknown Response Code."); }
			

		}


}
