package backend;

import org.json.JSONException;

/** The UnionPay side, which only tests play: reports a payment number paid; api/payment_query/{tn} then credits it once. */
public class UnionPaySide {
	public static void markPaid(BackendServer backend, String tn) throws JSONException {
		synchronized (backend) {
			backend.payments.get(tn).put("paid", true);
		}
	}
}
