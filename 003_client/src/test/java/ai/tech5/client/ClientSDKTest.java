/*
 * Runs only the shared BioApiContract checks, with this client's ClientSDK and reported version.
 */
package ai.tech5.client;

class ClientSDKTest extends BioApiContract {

	ClientSDKTest() {
		super(ClientSDK::new, "Tech5-client-win-prodv1.2-20211125");
	}
}
