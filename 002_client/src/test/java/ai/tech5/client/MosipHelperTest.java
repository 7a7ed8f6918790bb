/*
 * Runs MosipHelperContract on this client's ClientSDK and MosipHelper, with Examplesoft as owner.
 */
package ai.tech5.client;

class MosipHelperTest extends MosipHelperContract {

	MosipHelperTest() {
		super(ClientSDK::new, new MosipHelper()::fillMeta, MosipHelper::main, "Examplesoft");
	}
}
