/*
 * STAND-IN for the Nxt node (NRS) whose HTTP API dalbelix calls: no Nxt node can run here.
 * A small chain kept in memory, one transaction a block, that answers the requests dalbelix sends
 * (getTime, getAccount, getAccountPublicKey, getBlockchainTransactions, getTransaction, sendMoney,
 * sendMessage) at /nxt; any other request gets the node's error reply.
 *
 * Start: NxtNode [port, 7876] [chain file]. The chain file holds the opening transactions, one a line:
 * sender,recipient,amountNQT,message (accounts as NXT-... addresses or numeric ids; nothing is checked).
 */
package nxt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import dalbelix.crypto.ByteUtils;
import dalbelix.util.ApiUtil;

public final class NxtNode {

    // Nxt time counts seconds from the genesis block, 2013-11-24 12:00:00 UTC
    private static final long EPOCH_MILLIS = 1385294400000L;
    private static final String RS_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final int[] RS_POSITIONS = {3, 2, 1, 0, 7, 6, 5, 4, 13, 14, 15, 16, 12, 8, 9, 10, 11};

    private static final SecureRandom random = new SecureRandom();
    // transactions as getTransaction answers them, oldest first; a transaction's height is its place + 1
    private final List<JSONObject> chain = new ArrayList<JSONObject>();
    // an account is known once a transaction names it
    private final Map<Long, Long> balances = new HashMap<Long, Long>();
    // an account's public key is known once it has sent
    private final Map<Long, byte[]> publicKeys = new HashMap<Long, byte[]>();
    private final HttpServer server;

    public NxtNode(int port, List<String> openingTransactions) throws IOException {
        for (String line : openingTransactions) {
            if (line.isBlank()) {
                continue;
            }
            String[] fields = line.split(",", 4);
            JSONObject attachment = new JSONObject();
            if (fields.length > 3) {
                attachment.put("message", fields[3]);
            }
            // Opening transactions skip the funds check that send makes, so a balance may go
            // negative, which NRS never allows.
            add(account(fields[0].trim()), account(fields[1].trim()), Long.parseLong(fields[2].trim()), 0, attachment);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/nxt", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7876;
        List<String> lines = args.length > 1 ? Files.readAllLines(Paths.get(args[1])) : new ArrayList<String>();
        new NxtNode(port, lines);
        System.out.println("Nxt node stand-in at http://localhost:" + port + "/nxt");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getRawQuery() != null) {
            form = exchange.getRequestURI().getRawQuery() + "&" + form;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        JSONObject reply;
        synchronized (this) {
            try {
                reply = process(params);
            } catch (Exception ex) {
                reply = error(4, "Incorrect request: " + ex);
            }
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject process(Map<String, String> params) throws Exception {
        JSONObject reply = new JSONObject();
        switch (String.valueOf(params.get("requestType"))) {
            case "getTime":
                reply.put("time", now());
                return reply;
            case "getAccount": {
                long account = account(params.get("account"));
                if (!balances.containsKey(account)) {
                    return error(5, "Unknown account");
                }
                reply.put("account", Long.toUnsignedString(account));
                reply.put("accountRS", ApiUtil.toRsAccount(account));
                reply.put("balanceNQT", balances.get(account).toString());
                if (publicKeys.containsKey(account)) {
                    reply.put("publicKey", HexFormat.of().formatHex(publicKeys.get(account)));
                }
                return reply;
            }
            case "getAccountPublicKey": {
                byte[] publicKey = publicKeys.get(account(params.get("account")));
                if (publicKey == null) {
                    return error(5, "Unknown account");
                }
                reply.put("publicKey", HexFormat.of().formatHex(publicKey));
                return reply;
            }
            case "getBlockchainTransactions": {
                String account = Long.toUnsignedString(account(params.get("account")));
                int confirmations = Integer.parseInt(params.getOrDefault("numberOfConfirmations", "0"));
                boolean withMessage = Boolean.parseBoolean(params.get("withMessage"));
                // there are no phased transactions here
                boolean phasedOnly = Boolean.parseBoolean(params.get("phasedOnly"));
                JSONArray transactions = new JSONArray();
                // NRS can return phased transactions; phasedOnly=true always gives an empty list
                // here.
                for (int height = chain.size() - confirmations; height >= 1 && !phasedOnly; height--) {
                    JSONObject transaction = chain.get(height - 1);
                    if ((account.equals(transaction.get("sender")) || account.equals(transaction.get("recipient")))
                            && (!withMessage || transaction.get("attachment") != null)) {
                        transactions.add(transaction);
                    }
                }
                reply.put("transactions", transactions);
                return reply;
            }
            case "getTransaction":
                for (JSONObject transaction : chain) {
                    if (transaction.get("transaction").equals(params.get("transaction"))) {
                        return transaction;
                    }
                }
                return error(5, "Unknown transaction");
            case "sendMoney":
                return send(params, Long.parseLong(params.get("amountNQT")));
            case "sendMessage":
                return send(params, 0);
            default:
                return error(1, "Incorrect request");
        }
    }

    /**
     * The deadline parameter is ignored here, while NRS requires it and drops a transaction that
     * is not included in time.
     */
    private JSONObject send(Map<String, String> params, long amount) throws Exception {
        String secretPhrase = params.get("secretPhrase");
        if (secretPhrase == null) {
            return error(3, "\"secretPhrase\" not specified");
        }
        byte[] publicKey = ByteUtils.getPublicKey(secretPhrase);
        long sender = ApiUtil.getAccountId(publicKey);
        long recipient = account(params.get("recipient"));
        // The fee is taken as sent, with no minimum, unlike NRS, which rejects a fee below its
        // minimum.
        long fee = Long.parseLong(params.get("feeNQT"));
        if (balances.getOrDefault(sender, 0L) < amount + fee) {
            return error(6, "Not enough funds");
        }
        JSONObject attachment = new JSONObject();
        if (params.get("message") != null) {
            attachment.put("message", params.get("message"));
            attachment.put("messageIsText", true);
        }
        if (params.get("messageToEncrypt") != null) {
            if (!publicKeys.containsKey(recipient)) {
                return error(8, "Recipient account does not have a public key");
            }
            attachment.put("encryptedMessage", encrypt(params.get("messageToEncrypt"),
                    ByteUtils.getPrivateKey(secretPhrase), publicKeys.get(recipient)));
        }
        publicKeys.put(sender, publicKey);
        JSONObject reply = new JSONObject();
        reply.put("transaction", add(sender, recipient, amount, fee, attachment).get("transaction"));
        return reply;
    }

    private JSONObject add(long sender, long recipient, long amount, long fee, JSONObject attachment) {
        balances.merge(sender, -(amount + fee), Long::sum);
        balances.merge(recipient, amount, Long::sum);
        JSONObject transaction = new JSONObject();
        transaction.put("sender", Long.toUnsignedString(sender));
        transaction.put("senderRS", ApiUtil.toRsAccount(sender));
        transaction.put("recipient", Long.toUnsignedString(recipient));
        transaction.put("recipientRS", ApiUtil.toRsAccount(recipient));
        transaction.put("amountNQT", Long.toString(amount));
        transaction.put("feeNQT", Long.toString(fee));
        transaction.put("timestamp", now());
        transaction.put("height", chain.size() + 1);
        if (!attachment.isEmpty()) {
            transaction.put("attachment", attachment);
        }
        // the id comes from the transaction's hash, as Nxt's does
        long id = ApiUtil.getAccountId(transaction.toJSONString().getBytes(StandardCharsets.UTF_8));
        // NRS derives the id from the hash of the signed transaction bytes. Here the hash is of
        // this JSON text, so the ids differ from those a real node would give.
        transaction.put("transaction", Long.toUnsignedString(id));
        chain.add(transaction);
        return transaction;
    }

    /**
     * Nxt's message encryption: AES with the SHA-256 of the shared key mixed with a nonce, over the gzipped text
     */
    public static JSONObject encrypt(String text, byte[] myPrivateKey, byte[] theirPublicKey) throws Exception {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        byte[] sharedKey = ByteUtils.sharedSecret(myPrivateKey, theirPublicKey);
        for (int i = 0; i < 32; i++) {
            sharedKey[i] ^= nonce[i];
        }
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(sharedKey), "AES"),
                new IvParameterSpec(iv));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(iv);
        data.write(cipher.doFinal(compressed.toByteArray()));
        JSONObject encrypted = new JSONObject();
        encrypted.put("data", HexFormat.of().formatHex(data.toByteArray()));
        encrypted.put("nonce", HexFormat.of().formatHex(nonce));
        encrypted.put("isText", true);
        return encrypted;
    }

    /**
     * Account id of an account given as numeric id or as NXT-... address
     */
    private static long account(String value) {
        if (!value.toUpperCase().startsWith("NXT-")) {
            return Long.parseUnsignedLong(value);
        }
        String symbols = value.substring(4).replace("-", "").toUpperCase();
        long id = 0;
        for (int i = 0; i < 17; i++) {
            if (RS_POSITIONS[i] < 13) {
                id |= (long) RS_ALPHABET.indexOf(symbols.charAt(i)) << (5 * RS_POSITIONS[i]);
            }
        }
        if (!ApiUtil.toRsAccount(id).equals(value.toUpperCase())) {
            throw new IllegalArgumentException("Incorrect account " + value);
        }
        return id;
    }

    private static long now() {
        return (System.currentTimeMillis() - EPOCH_MILLIS) / 1000;
    }

    private static JSONObject error(int errorCode, String errorDescription) {
        JSONObject reply = new JSONObject();
        reply.put("errorCode", errorCode);
        reply.put("errorDescription", errorDescription);
        return reply;
    }
}
