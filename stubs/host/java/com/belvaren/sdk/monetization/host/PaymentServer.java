/*
 * Stand-in for the SDK's payment server (the test host in DeviceParams), which is not part of this
 * project: a plain local HTTP server on the host and port of DeviceParams' test URL, which the run
 * resolves to this machine (surefire's jdk.net.hosts.file). It answers the paths the SDK builds, in
 * the forms the SDK checks: the in-app notification, the payment status and the transaction
 * history. Every transaction is unpaid until a test's own markPaid call.
 */
package com.belvaren.sdk.monetization.host;

import android.content.Context;

import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PaymentServer {

	private static HttpServer server;
	/** Paid transactions by id: payment method, meta info, product name, date. */
	private static final Map<String, String[]> paid = new LinkedHashMap<>();

	private PaymentServer() {
	}

	/** Starts the server where the SDK's test URL points; waits while another run holds the port. */
	public static synchronized void start(Context context) throws Exception {
		URI uri = URI.create(new DeviceParams(context).testBaseUrl);
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(uri.getHost()),
				uri.getPort() < 0 ? 80 : uri.getPort());
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(address, 0);
			} catch (BindException e) {
				if (tries > 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		server.createContext("/", PaymentServer::answer);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		synchronized (paid) {
			paid.clear();
		}
	}

	/** The payment server learns that this transaction is paid. */
	public static void markPaid(String transactionId, PaymentMethod method, String metaInfo, String productName) {
		synchronized (paid) {
			paid.put(transactionId, new String[]{String.valueOf(method.ordinal() + 1), metaInfo, productName,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String body;
		synchronized (paid) {
			if (path.equals("/api1/notifier/in_app_notification")) {
				body = paid.containsKey(query.get("transaction_id")) ? "\"confirmed\"" : "\"waiting\"";
			} else if (path.equals("/api1/billing/get_payment_status")) {
				body = "{\"result\": \"" + (paid.containsKey(query.get("event_id")) ? "confirmed" : "waiting") + "\"}";
			} else if (path.equals("/api1/transaction_list/get_transactions")) {
				StringBuilder list = new StringBuilder();
				for (Map.Entry<String, String[]> e : paid.entrySet()) {
					String[] t = e.getValue();
					list.append(list.length() == 0 ? "" : ",").append("{\"transaction_id\":\"").append(e.getKey())
							.append("\",\"payment_method\":").append(t[0]).append(",\"meta_info\":\"").append(t[1])
							.append("\",\"product_name\":\"").append(t[2]).append("\",\"event_date\":\"").append(t[3])
							.append("\",\"app_server_informed\":false}");
				}
				body = "{\"error\":0,\"transactions\":[" + list + "]}";
			} else {
				body = null;
			}
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
