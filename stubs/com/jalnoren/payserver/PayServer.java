package com.jalnoren.payserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the pay server's order endpoint (/pay/aliOrderInfo), which can't be reached here.
 * It answers status "1" with an Alipay orderInfo built from the request's fields, and status "0"
 * with no data when a field is missing or empty.
 */
public class PayServer {

    private static final String[] FIELDS = {"androidId", "type", "packName", "time"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pay/aliOrderInfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(parseQuery(exchange.getRequestURI().getRawQuery()))
                        .toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    private static JsonObject answer(Map<String, String> fields) {
        JsonObject answer = new JsonObject();
        for (String field : FIELDS) {
            String value = fields.get(field);
            if (value == null || value.isEmpty()) {
                answer.addProperty("status", "0");
                return answer;
            }
        }
        JsonObject order = new JsonObject();
        order.addProperty("orderInfo", "app_id=" + fields.get("packName")
                + "&out_trade_no=" + fields.get("androidId") + fields.get("time")
                + "&pay_type=" + fields.get("type") + "&timestamp=" + fields.get("time"));
        JsonArray data = new JsonArray();
        data.add(order);
        answer.addProperty("status", "1");
        answer.add("data", data);
        return answer;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> fields = new HashMap<>();
        if (query == null) {
            return fields;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
