/*
 * Checks three rules the market relies on, without a running node. The first is the NXT- address
 * form of account ids. The second is decryption of a message one account encrypts to another. The
 * third is the round trip from an order type to its request name and back through
 * MarketInfo.typeOf.
 */
package dalbelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import dalbelix.crypto.ByteUtils;
import dalbelix.goods.Goods;
import dalbelix.market.MarketInfo;
import dalbelix.market.OrderType;
import dalbelix.util.ApiUtil;
import nxt.NxtNode;

/**
 * Nxt's rules and the market's message types, with no node
 */
class RulesTest {

    @Test
    void accountAddressesFollowNxtsReedSolomonForm() {
        assertEquals("NXT-MRCC-2YLS-8M54-3CMAJ", ApiUtil.toRsAccount(1739068987193023818L));
        // normalizeAccount reads a numeric id as unsigned decimal, so both paths must give the
        // same address.
        assertEquals("NXT-MRCC-2YLS-8M54-3CMAJ", ApiUtil.normalizeAccount("1739068987193023818"));
        // an id past Long.MAX_VALUE is read unsigned
        assertEquals(ApiUtil.toRsAccount(-1L), ApiUtil.normalizeAccount("18446744073709551615"));
    }

    @Test
    void goodsDecryptWhatTheSenderEncryptedToTheRecipient() throws Exception {
        JSONObject encrypted = NxtNode.encrypt("{\"shippingAddress\":\"1 Main St\"}",
                ByteUtils.getPrivateKey("buyer"), ByteUtils.getPublicKey("seller"));
        Goods goods = new Goods(ApiUtil.parseHex((String) encrypted.get("data")),
                ApiUtil.parseHex((String) encrypted.get("nonce")));
        // Decrypting with the seller's private key and the buyer's public key must yield the same
        // shared key the buyer's side encrypted with.
        byte[] text = goods.decrypt(ByteUtils.getPrivateKey("seller"), ByteUtils.getPublicKey("buyer"));
        assertArrayEquals("{\"shippingAddress\":\"1 Main St\"}".getBytes(StandardCharsets.UTF_8), text);
    }

    @Test
    void typeOfReadsBackTheRequestNameThatOrdersAreWrittenWith() {
        for (OrderType type : new OrderType[] {OrderType.BUY, OrderType.PURCHASED, OrderType.REFUNDED,
                OrderType.CANCEL, OrderType.ANNOUNCEMENT}) {
            assertEquals(type, MarketInfo.typeOf(message("request", MarketInfo.orderTypeName(type))));
        }
        // With no request field, a message with a title counts as a listing.
        assertEquals(OrderType.LIST, MarketInfo.typeOf(message("title", "Lamp")));
        // A message needs its "v" field: without it, even a buy request reads as EMPTY.
        JSONObject noVersion = message("request", "buy");
        noVersion.remove("v");
        assertEquals(OrderType.EMPTY, MarketInfo.typeOf(noVersion));
    }

    private static JSONObject message(String key, String value) {
        JSONObject json = new JSONObject();
        json.put("v", "1");
        json.put(key, value);
        return json;
    }
}
