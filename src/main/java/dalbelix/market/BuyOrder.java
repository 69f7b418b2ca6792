/*
 * Holds the fields of a buy request and fills some of them from a parsed JSON object. readShipping
 * and readGoods are independent and may be called in either order. Each one turns any runtime
 * failure, such as a value of the wrong JSON type, into an InvalidFieldException that carries the
 * original message. Fields such as buyingId, sellerId, buyer, amount, timestamp and deadline are
 * not set by either method.
 */
package dalbelix.market;

import dalbelix.Defaults;
import dalbelix.api.ErrorMessages;
import dalbelix.goods.Goods;
import dalbelix.util.ApiUtil;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;

public final class BuyOrder {
	public String goodsId = null;
	public String shippingMethod = null;
	public String shippingAddress = null;
	public String message = null;
    public Goods encryptedMessage = null;
    public Long quantity = 0L;
    public Long expireTime = null;
    public String buyingId = null;
    public String sellerId = null;
    public String buyer = null;
	public Long amount = 0L;
	public Long timestamp = 0L;
	public Long deadline = null;

    public static final OrderType type = OrderType.BUY;

	@SneakyThrows
	public final void readShipping(final JSONObject dataAsJson) throws InvalidFieldException {
		try {
			// Casting to String means a JSON number or object here throws ClassCastException, and
			// the catch below rethrows it as InvalidFieldException.
			shippingMethod = ApiUtil.cleanString((String)dataAsJson.get("shippingMethod"));
			shippingAddress = ApiUtil.cleanString((String)dataAsJson.get("shippingAddress"));
			message = ApiUtil.cleanString((String)dataAsJson.get("message"));
		} catch (RuntimeException ex) {
			throw new InvalidFieldException(ex.getMessage());
		}
	}
	
	@SneakyThrows
	public final void readGoods(final JSONObject dataAsJson) throws InvalidFieldException {
		try {
			goodsId = ApiUtil.cleanString((String)dataAsJson.get("goodsId"));
			// goodsId is the only required field; InvalidFieldException is checked, so it passes
			// the RuntimeException catch unchanged.
			if (goodsId == null) {
				throw new InvalidFieldException(ErrorMessages.MISSING_GOODS.toString());
			}
			quantity = ApiUtil.valueOrZero((Long)dataAsJson.get("quantity"));
			expireTime = (Long)dataAsJson.get("expireTime");
			// A supplied expireTime is kept as given, with no range check.
			if (expireTime==null) expireTime = Defaults.DEFAULT_BUY_EXPIRE_TIME;
		} catch (RuntimeException ex) {
			throw new InvalidFieldException(ex.getMessage());
		}
	}
}
