// Starts the stand-ins for the Perfektive web server and SGK's Medula service, which cannot be had here.
package standin;

import java.nio.file.Path;

/** Arguments: [perfektivePort (8480)] [medulaPort (8481)] [dataFile (stubs/servers/perfektive-data.json)]. */
public class StandIns {

	public static void main(String[] args) throws Exception {
		int perfektivePort = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
		int medulaPort = args.length > 1 ? Integer.parseInt(args[1]) : 8481;
		Path dataFile = Path.of(args.length > 2 ? args[2] : "stubs/servers/perfektive-data.json");
		PerfektiveStandIn perfektive = new PerfektiveStandIn(dataFile);
		perfektive.start(perfektivePort);
		MedulaStandIn medula = new MedulaStandIn(dataFile);
		medula.start(medulaPort);
		System.out.println("Perfektive stand-in: " + perfektive.url());
		System.out.println("Medula stand-in:     " + medula.address());
		System.out.println("Settings: -DdefaultServerUrl=" + perfektive.url() + " -Dmedula.url=" + medula.address()
				+ " -Dmedula.test.url=" + medula.address());
		Thread.currentThread().join();
	}
}
