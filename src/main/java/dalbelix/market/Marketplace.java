/*
 * Sends marketplace orders as ledger transactions and rebuilds listing and buy-order state by
 * replaying stored transactions. Each write method (createListing, createBuyOrder, cancelListing,
 * markPurchased, refund) validates its input and builds a small JSON message tagged with "v" set
 * to "1". It rejects the message if it runs past 1000 characters, hands it to
 * MarketInfo.apiClient, and records the returned id in a Storage set where one exists, so reads
 * can see it before confirmation. Reads go through loadListing, which accepts a listing only if
 * its payment covered the market fee, then through collapseToStatus, searchBuyings and
 * getBuyingStatus, which scan the seller's confirmed and then unconfirmed transactions. The fee
 * snapshot in state and the Storage refreshes happen under lock, and many methods refresh
 * Storage.listings for the market account and Storage.updateAccount for the seller before reading.
 */
package dalbelix.market;

import dalbelix.Application;
import dalbelix.Defaults;
import dalbelix.NxtApiException;
import dalbelix.crypto.ByteUtils;
import dalbelix.api.ErrorMessages;
import dalbelix.storage.AccountException;
import dalbelix.storage.PendingTxSet;
import dalbelix.storage.SellerTxLog;
import dalbelix.storage.Storage;
import dalbelix.storage.StoredTransaction;
import dalbelix.storage.TransactionParser;
import dalbelix.util.ApiUtil;
import dalbelix.util.JsonUtil;
import dalbelix.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class Marketplace
{
    /**
     * Monitor for replacing and reading state and for the Storage refreshes and scans. Java
     * monitors are reentrant, so cancelListing can call searchPendingBuyings, which locks again,
     * without blocking itself.
     */
    private Object lock = new Object();

    /**
     * Single shared instance, built when the class loads; the private constructor leaves this as
     * the only way to obtain a Marketplace.
     */
    public static final Marketplace INSTANCE = new Marketplace();

    /**
     * Market account, fixed by the constructor. Listing fees are paid to it and cancel messages
     * are sent to it. collapseToStatus honours a CANCEL only when it was addressed to it, and
     * loadListing fetches fee history for it.
     */
    private String accountId;

    /**
     * Latest market snapshot of version, fees and closed markets. refreshState and createListing
     * replace it wholesale; callers outside the class reach it through copyState.
     */
    private MarketInfo state = new MarketInfo();

    /**
     * Chooses between the two hard-coded market accounts by the boolean property
     * dalbelix.isTestnet: a true value selects the first, anything else the second.
     */
    private Marketplace()
    {
        if( Application.getBooleanProperty( "dalbelix.isTestnet" ) )
        {
            accountId = "NXT-YTBB-LT9J-SRRR-7KLBQ";
        }
        else
        {
            accountId = "NXT-6EEL-B3HC-JSNV-5W4CR";
        }
    }

    /**
     * Builds a new MarketInfo from state while holding lock, so the result is taken from one
     * complete snapshot even if refreshState is replacing state on another thread.
     */
    public MarketInfo copyState()
    {
        synchronized( lock )
        {
            return new MarketInfo( state );
        }
    }

    /**
     * Fetches the market settings at the API client's current time and fails if the market account
     * appears in the returned closeMarkets list. It then updates the listings cache and logs the
     * fees. An AccountException raised inside the block is rewrapped as FailedException with the
     * same message.
     */
    public void refreshState() throws FailedException
    {
        try
        {
            synchronized( lock )
            {
                // state is assigned before the blacklist check. When the FailedException below is
                // thrown, the new snapshot has already replaced the old one, while
                // Storage.listings has not been updated.
                state = MarketInfo.fetchMarket( accountId,
                MarketInfo.apiClient.getTime() );

                if( state.closeMarkets != null )
                {
                    for( String closed : state.closeMarkets )
                    {
                        // Null entries in closeMarkets are skipped rather than compared.
                        if( closed == null )
                        {
                            continue;
                        }

                        if( closed.equals( accountId ) )
                        {
                            throw new FailedException( "Account " + accountId +
                            " is in the blacklist" );
                        }
                    }
                }

                // Reached only after the blacklist check passes.
                Storage.listings.update( accountId );

                Logger.info( "Market " + accountId + " status:" );
                Logger.info( "Market version is set to " +
                state.marketVersion );
                Logger.info( "Transaction fee is set to " +
                state.transactionFee );
                Logger.info( "Default listing fee is set to " +
                state.defaultFee );
                Logger.info( "Double listing fee is set to " +
                state.doubleFee );
            }
        }
        catch( AccountException error )
        {
            throw new FailedException( error.getMessage() );
        }
    }

    /**
     * Validates the listing and serializes it. It then pays the current listing fee to the market
     * account, with the JSON as the transaction message, and records the returned id as an
     * unconfirmed listing. request.shippingOptions is iterated before any other use, so it must be
     * a non-null list.
     */
    public String createListing( Listing request,
    String secretPhrase ) throws OrderException
    {
        // A missing expiry becomes DEFAULT_EXPIRE_TIME, which is not greater than itself, so such
        // listings are charged the default fee below. The default is written back into the
        // caller's request object.
        if( request.expireTime == null )
        {
            request.expireTime = Defaults.DEFAULT_EXPIRE_TIME;
        }

        if( request.title == null )
        {
            throw new InvalidFieldException(
                ErrorMessages.MISSING_TITLE.toString() );
        }

        if( request.price == null )
        {
            throw new InvalidFieldException(
                ErrorMessages.MISSING_PRICE.toString() );
        }

        // Price must lie in 1..100000000000000000 inclusive, in the smallest unit. The log line
        // divides by 1E08, so a price of 250000000 is logged as 2.5 NXT. Zero, negatives and
        // anything above the cap are rejected before any JSON is built.
        if( request.price <= 0L ||
        request.price > 100000000000000000L )
        {
            throw new InvalidFieldException(
                ErrorMessages.PRICE_OUT_OF_RANGE.toString() );
        }

        // i is the 1-based position of an option among all options and is counted before the name
        // check, so unnamed options still advance it. With options [named, unnamed,
        // named-without-cost], the error reports shippingCost3.
        int i = 0;

        for( ShippingOption opt : request.shippingOptions )
        {
            i++;

            // An option without a method name is not validated. It is also left out of
            // shippingMethods below, so its cost never reaches the message.
            if( opt.methodName == null )
            {
                continue;
            }

            if( opt.cost == null )
            {
                throw new InvalidFieldException(
                    ErrorMessages.missingParameter( new String[]{
                        "shippingCost" +
                        i
                    } ).toString() );
            }
            
            // A named option needs a cost from 0 to 1000000000 inclusive, so free shipping (cost
            // 0) is accepted.
            if( opt.cost < 0 ||
            opt.cost > 1000000000L )
            {
                throw new InvalidFieldException(
                    ErrorMessages.incorrectParameter( "shippingCost" +
                    i ).toString() );
            }
        }

        JSONObject json = new JSONObject();

        JsonUtil.put( json, "title", request.title );

        JsonUtil.put( json, "price", request.price );

        // Empty categories, tags and image lists leave their keys out of the message; the lists
        // themselves must be non-null because size() is called on them.
        if( request.categories.size() > 0 )
        {
            JsonUtil.put( json, "categories",
            request.categories );
        }

        if( request.tags.size() > 0 )
        {
            JsonUtil.put( json, "tags", request.tags );
        }

        JsonUtil.put( json, "description",
        request.description );

        JsonUtil.put( json, "itemMainImageURL",
        request.mainImageUrl );

        if( request.imageUrls.size() > 0 )
        {
            JsonUtil.put( json, "itemImageUrls",
            request.imageUrls );
        }

        // Only named options are added. If every option is unnamed, the key is still written with
        // an empty array.
        if( request.shippingOptions.size() > 0 )
        {
            JSONArray methodsData = new JSONArray();

            for( ShippingOption option : request.shippingOptions )
            {
                JSONObject optionObject = new JSONObject();
                optionObject.put( "shippingMethod",
                option.methodName );
                optionObject.put( "shippingCost",
                option.cost );

                if( option.methodName != null )
                {
                    methodsData.add( optionObject );
                }
            }

            JsonUtil.put( json, "shippingMethods",
            methodsData );
        }

        JsonUtil.put( json, "region", request.region );
        JsonUtil.put( json, "currency", request.currency );
        JsonUtil.put( json, "origin", request.origin );
        JsonUtil.put( json, "escrow", request.escrow );
        JsonUtil.put( json, "expireTime", request.expireTime );
        JsonUtil.put( json, "quantity", request.quantity );
        // Every message built in this class carries "v" set to the string "1".
        JsonUtil.put( json, "v", "1" );

        // The limit is on the serialized string's character count. It is checked before the fee
        // lookup and the payment, so an oversized listing sends nothing and leaves state
        // untouched.
        if( json.toString().length() > 1000 )
        {
            throw new UnavailableException(
                "Message exceeds 1000 bytes" );
        }

        // Logged before the fee lookup, so a listing that later fails to send still appears in the
        // log.
        Logger.info( "SELL: title = " + request.title +
        ", price = " + request.price / 1E08 + " NXT" );

        try
        {
            synchronized( lock )
            {
                // Fees are re-read at the current API time just before paying, and the fetched
                // snapshot also replaces state for every other caller.
                state = MarketInfo.fetchMarket( accountId,
                MarketInfo.apiClient.getTime() );

                Long fee = state.defaultFee;

                // Only an expiry strictly greater than the default selects the double fee. An
                // expiry equal to DEFAULT_EXPIRE_TIME pays defaultFee; one unit more pays
                // doubleFee. loadListing applies the same comparison when it checks whether the
                // paid amount was enough.
                if( request.expireTime > Defaults.DEFAULT_EXPIRE_TIME )
                {
                    fee = state.doubleFee;
                }

                // The amount sent is the fee, not the price; the price travels only inside the
                // JSON. The last argument is null, so no second message accompanies the listing.
                String txid = MarketInfo.apiClient
                .sendMoney( accountId, secretPhrase,
                fee, json.toString(), null );

                Logger.info( "SELL: txid = " + txid );

                // Recording the id as unconfirmed lets getListings and getListingsBySeller return
                // the new listing before Storage.listings.update sees it among confirmed
                // transactions.
                Storage.listings.unconfirmed.add( txid );

                return txid;
            }
        }
        catch( NxtApiException error )
        {
            // A send failure is rewrapped, and because the add above is skipped, nothing is
            // recorded locally.
            throw new FailedException( error.getMessage() );
        }
    }

    /**
     * Pays order.amount to order.sellerId. The public JSON names the goods, quantity and expiry,
     * and a second message carries the shipping method, address and buyer message. The buyer's
     * account is derived from the phrase's public key in RS form and is the key under which the
     * new id is kept in Storage.pendingBuyings. listing is used only for the log line but must be
     * non-null.
     */
    public String createBuyOrder( Listing listing,
    BuyOrder order,
    String secretPhrase ) throws OrderException
    {
        byte[] publicKey = ByteUtils.getPublicKey( secretPhrase );
        Long buyerId = ApiUtil.getAccountId( publicKey );
        String buyer = ApiUtil.toRsAccount( buyerId );

        if( order.goodsId == null )
        {
            throw new InvalidFieldException(
                ErrorMessages.MISSING_GOODS.toString() );
        }

        JSONObject json = new JSONObject();

        JsonUtil.put( json, "request",
        MarketInfo.orderTypeName( BuyOrder.type ) );

        JsonUtil.put( json, "v", "1" );

        JsonUtil.put( json, "goodsId", order.goodsId );
        JsonUtil.put( json, "quantity", order.quantity );
        JsonUtil.put( json, "expireTime", order.expireTime );

        // The address check comes after the public JSON is built but before anything is sent, so a
        // missing address fails without side effects.
        if( order.shippingAddress == null )
        {
            throw new InvalidFieldException(
                ErrorMessages.MISSING_SHIPPING_ADDRESS.toString() );
        }

        // shipping details go in a separate message
        JSONObject shipping = new JSONObject();

        JsonUtil.put( shipping, "shippingMethod", order.shippingMethod );
        JsonUtil.put( shipping, "shippingAddress", order.shippingAddress );
        JsonUtil.put( shipping, "message", order.message );

        // The limit applies to both messages together. A 700-character public message with a
        // 350-character shipping message totals 1050 and is rejected, even though each alone is
        // under 1000.
        if( json.toString().length() +
        shipping.toString().length() > 1000 )
        {
            throw new UnavailableException(
                "Message exceeds 1000 bytes" );
        }

        Logger.info( "BUY: title = " + listing.title +
        ", price = " + order.amount / 1E08 + " NXT" );

        synchronized( lock )
        {
            try
            {
                // The shipping JSON is the fifth sendMoney argument, kept apart from the public
                // message. searchPendingBuyings and searchPurchasedBuyings read shipping fields
                // only from the transaction's encryptedMessage.
                String id = MarketInfo.apiClient.sendMoney( order.sellerId,
                secretPhrase, order.amount, json.toString(),
                shipping.toString() );

                Logger.info( "BUY: txid = " + id );

                // The buyer's pending set is created on first use and stored back after the add.
                // This lets getListingsByBuyer show the purchase before it turns up among the
                // buyer's stored transactions.
                PendingTxSet pending = Storage.pendingBuyings.get( buyer );

                if( pending == null )
                {
                    pending = new PendingTxSet();
                }

                pending.transactions.add( id );

                Storage.pendingBuyings.put( buyer, pending );

                return id;
            }
            catch( NxtApiException error )
            {
                throw new FailedException( error.getMessage() );
            }
        }
    }

    /**
     * Lets the listing's seller withdraw it by sending a CANCEL message, with no payment, to the
     * market account. Under lock it reloads the listing, checks that sellerId matches the
     * listing's seller, refreshes the seller's account, and refuses while any buy order for the
     * listing is still in BUY status. The returned id is added to the seller's unconfirmed log
     * when one exists.
     */
    public String cancelListing( String txid,
    String sellerId,
    String secretPhrase ) throws OrderException
    {
        synchronized( lock )
        {
            Listing sale;

            try
            {
                Storage.listings.update( accountId );

                // loadListing returns null for ids that are not fee-paid LIST transactions, so a
                // bad or underpaid txid ends as "Unknown goods".
                sale = loadListing( txid );
            }
            catch( AccountException accErr )
            {
                throw new FailedException( "cancel error: " +
                accErr.getMessage() );
            }

            if( sale == null )
            {
                throw new ExpiredException( "Unknown goods" );
            }

            if( sale.title == null )
            {
                throw new ExpiredException( "Unknown goods" );
            }

            if( sale.sellerId == null )
            {
                throw new ExpiredException(
                    "Seller does not own this goods" );
            }
            
            // sellerId must be in the form ApiUtil.normalizeAccount produced in loadListing,
            // because a plain equals is used.
            if( !sale.sellerId.equals( sellerId ) )
            {
                throw new ExpiredException( "Seller does not own this goods" );
            }

            try
            {
                // Refreshed here so a Storage failure carries the "cancel error:" prefix;
                // searchPendingBuyings refreshes the listings and the seller again on its own.
                Storage.updateAccount( sale.sellerId );
            }
            catch( AccountException accErr )
            {
                throw new FailedException( "cancel error: " +
                accErr.getMessage() );
            }

            Logger.info( "CANCEL: title = " + sale.title +
            ", seller = " + sellerId );
            
            // The phrase is passed only because searchPendingBuyings decrypts shipping details;
            // here only the number of orders still in BUY status matters. Orders already purchased
            // or refunded do not block cancellation.
            List<BuyOrder> pendingBuyings = searchPendingBuyings( sale, secretPhrase );

            // prevent cancellation if there are pending buy orders
            if( pendingBuyings.size() > 0 )
            {
                Logger.warning( "Cannot cancel " + sale.title + ": " + pendingBuyings.size() + " buy orders pending" );
                throw new ExpiredException(
                    "Cannot cancel: buying orders pending" );
            }

            // The message carries only type, version and goodsId. collapseToStatus identifies the
            // seller from the transaction sender, not from the JSON.
            CancelOrder r = new CancelOrder();

            r.goodsId = txid;
            r.sellerId = sellerId;

            if( r.goodsId == null )
            {
                throw new InvalidFieldException(
                    ErrorMessages.MISSING_GOODS.toString() );
            }

            JSONObject json = new JSONObject();

            JsonUtil.put( json, "request",
            MarketInfo.orderTypeName( CancelOrder.type ) );

            JsonUtil.put( json, "v", "1" );

            JsonUtil.put( json, "goodsId", r.goodsId );

            if( json.toString().length() > 1000 )
            {
                throw new UnavailableException( "Message exceeds 1000 bytes" );
            }

            try
            {
                // Sent to the market account, the only recipient collapseToStatus accepts for a
                // CANCEL, using sendMessage so no amount is transferred.
                String id = MarketInfo.apiClient.sendMessage( accountId,
                secretPhrase, json .toString(), null );

                Logger.info( "CANCEL: txid = " + id );

                SellerTxLog sellerLog = Storage.sellerLogs.get( sale.sellerId );

                // Without a seller log, the id is returned but not recorded, so collapseToStatus
                // and getBuyingStatus see the cancel only once the seller log contains it.
                if( sellerLog == null || sellerLog.unconfirmed == null )
                {
                    return id;
                }

                sellerLog.unconfirmed.add( id );

                return id;
            }
            catch( NxtApiException error )
            {
                throw new FailedException( error.getMessage() );
            }
        }
    }

    /**
     * The seller confirms a buy order by sending a PURCHASED message to the buyer, with
     * messageToBuyer as the second message and no payment. The checks mirror cancelListing: the
     * listing must load and have a title and seller, and that seller must equal buy.sellerId.
     * collapseToStatus later subtracts the purchased quantity from the listing's remaining count.
     */
    public String markPurchased( BuyOrder buy,
    String messageToBuyer,
    String secretPhrase ) throws OrderException
    {
        if( buy == null )
        {
            throw new ExpiredException( "Unknown buy order" );
        }

        synchronized( lock )
        {
            Listing sale;

            try
            {
                Storage.listings.update( accountId );

                sale = loadListing( buy.goodsId );
            }
            catch( AccountException accErr )
            {
                throw new FailedException( "purchased error: " +
                accErr.getMessage() );
            }

            if( sale == null )
            {
                throw new ExpiredException( "Unknown goods" );
            }

            if( sale.title == null )
            {
                throw new ExpiredException( "Unknown goods" );
            }

            if( sale.sellerId == null )
            {
                throw new ExpiredException( "Seller does not own this goods" );
            }

            // A missing quantity is set to 1 on the caller's BuyOrder before the message is built,
            // so the JSON always carries a quantity.
            if( buy.quantity == null )
            {
                buy.quantity = 1L;
            }

            if( !sale.sellerId.equals( buy.sellerId ) )
            {
                throw new ExpiredException( "Seller does not own this goods" );
            }

            try
            {
                Storage.updateAccount( sale.sellerId );
            }
            catch( AccountException accErr )
            {
                throw new FailedException( "purchased error: " +
                accErr.getMessage() );
            }

            Logger.info( "PURCHASED: title = " + sale.title +
            ", seller = " + buy.sellerId +
            ", quantity = " + buy.quantity );

            PurchaseOrder r = new PurchaseOrder();

            r.goodsId = buy.goodsId;

            r.buyingId = buy.buyingId;
            r.sellerId = buy.sellerId;
            r.quantity = buy.quantity;

            if( r.goodsId == null )
            {
                throw new InvalidFieldException(
                    ErrorMessages.MISSING_GOODS.toString() );
            }

            // buyingId ties this message to the buy transaction. getBuyingStatus matches a
            // PURCHASED or REFUNDED message on both goodsId and buyingId.
            if( r.buyingId == null )
            {
                throw new InvalidFieldException(
                    ErrorMessages.MISSING_BUYING.toString() );
            }

            JSONObject json = new JSONObject();

            JsonUtil.put( json, "request",
            MarketInfo.orderTypeName( PurchaseOrder.type ) );

            JsonUtil.put( json, "v", "1" );

            JsonUtil.put( json, "goodsId", r.goodsId );
            JsonUtil.put( json, "buyingId", r.buyingId );
            JsonUtil.put( json, "quantity", r.quantity );

            if( json.toString().length() > 1000 )
            {
                throw new UnavailableException( "Message exceeds 1000 bytes" );
            }

            try
            {
                // Sent to the buyer rather than to the market account; collapseToStatus checks
                // only that a PURCHASED message comes from the seller.
                String id = MarketInfo.apiClient.sendMessage( buy.buyer,
                secretPhrase, json.toString(),
                messageToBuyer );

                Logger.info( "PURCHASED: txid = " + id );

                SellerTxLog sellerLog = Storage.sellerLogs.get( sale.sellerId );

                if( sellerLog == null || sellerLog.unconfirmed == null )
                {
                    return id;
                }

                sellerLog.unconfirmed.add( id );

                return id;
            }
            catch( NxtApiException error )
            {
                throw new FailedException( error.getMessage() );
            }
        }
    }

    /**
     * Uses the same checks as markPurchased, but pays buy.amount back to the buyer along with a
     * REFUNDED message. In collapseToStatus a refund lowers the outstanding buy quantity, so a
     * listing held in PENDING can return to ACTIVE.
     */
    public String refund( BuyOrder buy,
    String messageToBuyer,
    String secretPhrase ) throws OrderException
    {
        if( buy == null )
        {
            throw new ExpiredException( "Unknown buy order" );
        }

        synchronized( lock )
        {
            Listing sale;

            try
            {
                Storage.listings.update( accountId );

                sale = loadListing( buy.goodsId );
            }
            catch( AccountException accErr )
            {
                throw new FailedException( "refunded error: " +
                accErr.getMessage() );
            }

            if( sale == null )
            {
                throw new ExpiredException( "Unknown goods" );
            }

            if( sale.title == null )
            {
                throw new ExpiredException( "Unknown goods" );
            }

            if( sale.sellerId == null )
            {
                throw new ExpiredException( "Seller does not own this goods" );
            }

            if( buy.quantity == null )
            {
                buy.quantity = 1L;
            }

            if( !sale.sellerId.equals( buy.sellerId ) )
            {
                throw new ExpiredException( "Seller does not own this goods" );
            }

            try
            {
                Storage.updateAccount( sale.sellerId );
            }
            catch( AccountException accErr )
            {
                throw new FailedException( "refunded error: " +
                accErr.getMessage() );
            }

            Logger.info( "REFUNDED: title = " + sale.title +
            ", seller = " + buy.sellerId +
            ", quantity = " + buy.quantity );
            RefundOrder r = new RefundOrder();

            r.goodsId = buy.goodsId;

            r.buyingId = buy.buyingId;
            r.sellerId = buy.sellerId;
            r.quantity = buy.quantity;

            if( r.goodsId == null )
            {
                throw new InvalidFieldException(
                    ErrorMessages.MISSING_GOODS.toString() );
            }

            if( r.buyingId == null )
            {
                throw new InvalidFieldException(
                    ErrorMessages.MISSING_BUYING.toString() );
            }

            JSONObject json = new JSONObject();

            JsonUtil.put( json, "request",
            MarketInfo.orderTypeName( RefundOrder.type ) );

            JsonUtil.put( json, "v", "1" );

            JsonUtil.put( json, "goodsId", r.goodsId );
            JsonUtil.put( json, "buyingId", r.buyingId );
            JsonUtil.put( json, "quantity", r.quantity );

            if( json.toString().length() > 1000 )
            {
                throw new UnavailableException(
                    "Message exceeds 1000 bytes" );
            }

            try
            {
                // The amount returned is the full buy.amount carried by the BuyOrder, regardless
                // of the quantity stated in the message.
                String id = MarketInfo.apiClient.sendMoney( buy.buyer,
                secretPhrase, buy.amount, json .toString(),
                messageToBuyer );

                Logger.info( "REFUNDED: txid = " + id );

                SellerTxLog sellerLog = Storage.sellerLogs.get( sale.sellerId );

                if( sellerLog == null || sellerLog.unconfirmed == null )
                {
                    return id;
                }

                sellerLog.unconfirmed.add( id );

                return id;
            }
            catch( NxtApiException error )
            {
                throw new FailedException( error.getMessage() );
            }
        }
    }

    /**
     * Loads one listing and derives its status from the seller's log. Returns null when the id is
     * not an acceptable listing or has no seller. Any exception, including a FailedException from
     * loadListing, is rewrapped with the "search error:" prefix.
     */
    public Listing findListing( String txid ) throws FailedException
    {
        try
        {
            synchronized( lock )
            {
                Storage.listings.update( accountId );

                Listing sale = loadListing( txid );

                if( sale == null )
                {
                    return null;
                }

                if( sale.sellerId == null )
                {
                    return null;
                }

                // The seller's log is refreshed so collapseToStatus replays current transactions.
                Storage.updateAccount( sale.sellerId );

                return collapseToStatus( sale );
            }
        }
        catch( Exception e )
        {
            throw new FailedException ( "search error: " + e.getMessage() );
        }
    }

    /**
     * Returns every acceptable listing from the confirmed and then the unconfirmed listing ids,
     * without running collapseToStatus. Each listing therefore keeps status UNKNOWN and remaining
     * equal to its quantity, as loadListing set them.
     */
    public List<Listing> getListings() throws FailedException
    {
        List<Listing> listings = new ArrayList<Listing>();

        try
        {
            synchronized( lock )
            {
                Storage.listings.update( accountId );

                for( String id : Storage.listings.transactions )
                {
                    Listing sale = loadListing( id );

                    if( sale == null )
                    {
                        continue;
                    }

                    listings.add( sale );
                }

                // Unconfirmed ids include listings just sent by createListing. Ids that fail
                // loadListing, such as underpaid ones, are dropped.
                for( String id : Storage.listings.unconfirmed )
                {
                    Listing sale = loadListing( id );

                    if( sale == null )
                    {
                        continue;
                    }

                    listings.add( sale );
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException ( "getListings() error: " + e.getMessage() );
        }

        return listings;
    }

    /**
     * Uses the same two passes as getListings, keeping listings whose normalized seller equals
     * seller exactly; unconfirmed listings are included.
     */
    public List<Listing> getListingsBySeller( String seller ) throws FailedException
    {

        List<Listing> listings = new ArrayList<Listing>();

        try
        {
            synchronized( lock )
            {
                Storage.listings.update( accountId );

                for( String id : Storage.listings.transactions )
                {
                    Listing sale = loadListing( id );

                    if( sale == null )
                    {
                        continue;
                    }

                    if( sale.sellerId == null )
                    {
                        continue;
                    }

                    if( !sale.sellerId.equals( seller ) )
                    {
                        continue;
                    }

                    listings.add( sale );
                }

                for( String id : Storage.listings.unconfirmed )
                {
                    Listing sale = loadListing( id );

                    if( sale == null )
                    {
                        continue;
                    }

                    if( sale.sellerId == null )
                    {
                        continue;
                    }

                    if( !sale.sellerId.equals( seller ) )
                    {
                        continue;
                    }

                    listings.add( sale );
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException ( "getListingsBySeller() error: " + e.getMessage() );
        }

        return listings;
    }

    /**
     * Finds listings a buyer has bought from by combining the buyer's stored transactions with ids
     * still in the buyer's pending set. A null buyer gives an empty list.
     */
    public List<Listing> getListingsByBuyer( String buyer ) throws FailedException
    {
        List<Listing> res = new ArrayList<Listing>();
        JSONParser parser = new JSONParser();

        if( buyer == null )
        {
            return res;
        }

        try
        {
            synchronized( lock )
            {
                PendingTxSet pset = Storage.pendingBuyings.get( buyer );

                Set<String> processed = new HashSet<String>();

                List<StoredTransaction> txs = Storage.getTransactions( buyer );

                // known starts as a copy, so pending transactions can be appended without changing
                // the list Storage returned.
                List<StoredTransaction> known = new ArrayList<StoredTransaction>( txs );

                // apply changes that haven't been reflected yet
                if( pset != null && pset.transactions != null )
                {
                    // Pending ids that now appear among stored transactions are removed, and the
                    // trimmed set is stored back. The remaining pending ids are then fetched one
                    // by one and appended to known.
                    for( StoredTransaction stored : txs )
                    {
                        pset.transactions.remove( stored.id );
                    }

                    Storage.pendingBuyings.put( buyer, pset );

                    for( String id : pset.transactions )
                    {
                        StoredTransaction bl = id == null ? null :
                        TransactionParser.getTransaction( id, false );

                        if( bl == null )
                        {
                            continue;
                        }

                        known.add( bl );
                    }
                }

                // Only BUY messages count. Non-JSON text, non-object JSON and messages that
                // readGoods rejects are skipped without failing the call.
                for( StoredTransaction bl : known )
                {
                    if( bl == null || bl.message == null )
                    {
                        continue;
                    }

                    JSONObject json;

                    try
                    {
                        OrderType orderType;

                        json = (JSONObject)parser.parse( bl.message );
                        orderType = MarketInfo.typeOf( json );

                        if( orderType != OrderType.BUY )
                        {
                            continue;
                        }

                        BuyOrder buy = new BuyOrder();
                        buy.readGoods( json );

                        // processed holds goodsIds already returned, so a listing bought twice
                        // appears once. A goodsId is added only after its listing loads, so an id
                        // that fails to load is tried again on its next occurrence.
                        if( processed.contains( buy.goodsId ) )
                        {
                            continue;
                        }

                        Listing sale = loadListing( buy.goodsId );

                        if( sale == null )
                        {
                            continue;
                        }

                        processed.add( buy.goodsId );

                        res.add( sale );
                    }
                    catch( ParseException notJson )
                    {
                        continue;
                    }
                    catch( InvalidFieldException notGoods )
                    {
                        continue;
                    }
                    catch( ClassCastException error )
                    {
                        continue;
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException ( "getListingsByBuyer() error: " + e.getMessage() );
        }
        return res;
    }

    /**
     * Reads one transaction and, if it holds a BUY message, returns a BuyOrder filled from the
     * JSON and the transaction: seller is the recipient, buyer the sender, buyingId the
     * transaction id. It is static, takes no lock and does not refresh Storage. It returns null
     * for a null id, a missing transaction or message, a non-BUY type, and messages that fail to
     * parse or to read as goods; other errors become FailedException.
     */
    public static BuyOrder findBuyOrder( String txid ) throws FailedException
    {
        BuyOrder buy = null;

        if( txid == null )
        {
            return buy;
        }

        try
        {
            JSONParser parser = new JSONParser();
            JSONObject json;

            StoredTransaction bl = TransactionParser.getTransaction( txid, true );

            if( bl == null )
            {
                return buy;
            }

            if( bl.message == null )
            {
                return buy;
            }

            json = (JSONObject)parser.parse( bl.message );

            if( json == null )
            {
                return buy;
            }

            OrderType orderType = MarketInfo.typeOf( json );

            if( orderType != OrderType.BUY )
            {
                return buy;
            }

            buy = new BuyOrder();

            buy.readGoods( json );
            buy.sellerId = bl.recipient;
            buy.buyer = bl.sender;
            buy.amount = bl.amount;
            buy.buyingId = bl.id;
            buy.timestamp = bl.timestamp;
            // deadline is the buy time plus the order's expireTime, so timestamp 1000 with
            // expireTime 86400 gives 87400. A null in either operand fails unboxing and reaches
            // the generic catch below.
            buy.deadline = bl.timestamp + buy.expireTime;
            buy.encryptedMessage = bl.encryptedMessage;
        }
        catch( InvalidFieldException notGoods )
        {
            return null;
        }
        catch( ParseException notJson )
        {
            return null;
        }
        catch( ClassCastException error )
        {
            return null;
        }
        catch( Exception e )
        {
            throw new FailedException ( "searchBuying() error: " + e.getMessage() );
        }

        return buy;
    }

    /**
     * Returns buy orders for sale that are still in BUY status, with shipping details decrypted
     * where possible. secretPhrase must be the seller's: its private key and the buyer's public
     * key, fetched from the API, are the pair passed to decrypt. A null sale or seller gives an
     * empty list.
     */
    public List<BuyOrder> searchPendingBuyings( Listing sale, String secretPhrase ) throws FailedException
    {
        List<BuyOrder> res = new ArrayList<BuyOrder>();
        JSONParser parser = new JSONParser();

        if( sale == null )
        {
            return res;
        }

        if( sale.sellerId == null )
        {
            return res;
        }

        try
        {
            synchronized( lock )
            {
                // Both refreshes run inside the lock, so no other Marketplace method refreshes the
                // seller log that searchBuyings and getBuyingStatus scan during this loop.
                Storage.listings.update( accountId );

                Storage.updateAccount( sale.sellerId );

                // searchBuyings supplies every BUY message to the seller for this listing.
                // getBuyingStatus then drops orders already purchased or refunded, as well as
                // orders whose own buy transaction is missing from the seller's log (EMPTY).
                for( BuyOrder buy : searchBuyings( sale ) )
                {
                    if( buy == null )
                    {
                        continue;
                    }

                    if( buy.buyingId == null )
                    {
                        continue;
                    }

                    try
                    {
                        OrderType orderType = getBuyingStatus( buy );

                        if( orderType != OrderType.BUY )
                        {
                            continue;
                        }

                        try
                        {
                            if( buy.encryptedMessage != null )
                            {
                                String buyerPublicKey = MarketInfo.apiClient.getPublicKey( buy.buyer );
                                byte[] buyerPublicKeyBytes = ApiUtil.parseHex( buyerPublicKey );
                                byte[] mySkBytes = ByteUtils.getPrivateKey( secretPhrase );

                                String goodsData = ApiUtil.toText(
                                buy.encryptedMessage.decrypt( mySkBytes, buyerPublicKeyBytes ) );

                                // A null decrypted text or a null parse result skips the order
                                // entirely. An exception during key lookup, decryption or parsing
                                // instead keeps the order, with shipping fields unset.
                                if( goodsData == null )
                                {
                                    continue;
                                }

                                JSONObject goodsJson = (JSONObject)parser.parse( goodsData );

                                if( goodsJson == null )
                                {
                                    continue;
                                }

                                buy.readShipping( goodsJson );
                            }
                        }
                        catch( Exception e )
                        {
                            // shipping details stay unset if they cannot be decrypted
                        }
                    }
                    catch( ClassCastException e )
                    {
                        continue;
                    }

                    res.add( buy );
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException( e.getMessage() );
        }
        return res;
    }

    /**
     * Selects the same orders as searchPendingBuyings without decrypting, so it needs no phrase
     * and never fills shipping fields.
     */
    public List<BuyOrder> searchPendingPublicBuyings( Listing sale ) throws FailedException
    {
        List<BuyOrder> res = new ArrayList<BuyOrder>();

        if( sale == null )
        {
            return res;
        }

        if( sale.sellerId == null )
        {
            return res;
        }

        try
        {
            synchronized( lock )
            {
                Storage.listings.update( accountId );

                Storage.updateAccount( sale.sellerId );

                for( BuyOrder buy : searchBuyings( sale ) )
                {
                    if( buy == null )
                    {
                        continue;
                    }

                    if( buy.buyingId == null )
                    {
                        continue;
                    }

                    try
                    {
                        OrderType orderType = getBuyingStatus( buy );

                        if( orderType != OrderType.BUY )
                        {
                            continue;
                        }

                        res.add( buy );
                    }
                    catch( ClassCastException e )
                    {
                        continue;
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException( "searchPendingPublicBuyings() error: "
            + e.getMessage() );
        }
        return res;
    }

    /**
     * Like searchPendingBuyings, but keeps orders in PURCHASED status and decrypts shipping with
     * the seller's phrase in the same way.
     */
    public List<BuyOrder> searchPurchasedBuyings( Listing sale, String secretPhrase ) throws FailedException
    {
        List<BuyOrder> res = new ArrayList<BuyOrder>();
        JSONParser parser = new JSONParser();

        if( sale == null )
        {
            return res;
        }

        try
        {
            synchronized( lock )
            {
                Storage.listings.update( accountId );

                Storage.updateAccount( sale.sellerId );

                for( BuyOrder buy : searchBuyings( sale ) )
                {
                    try
                    {
                        OrderType orderType = getBuyingStatus( buy );

                        if( orderType != OrderType.PURCHASED )
                        {
                            continue;
                        }

                        try
                        {
                            if( buy.encryptedMessage != null )
                            {
                                String buyerPublicKey = MarketInfo.apiClient.getPublicKey( buy.buyer );
                                byte[] buyerPublicKeyBytes = ApiUtil.parseHex( buyerPublicKey );
                                byte[] mySkBytes = ByteUtils.getPrivateKey( secretPhrase );

                                String goodsData = ApiUtil.toText(
                                buy.encryptedMessage.decrypt( mySkBytes, buyerPublicKeyBytes ) );

                                if( goodsData == null )
                                {
                                    continue;
                                }

                                JSONObject goodsJson = (JSONObject)parser.parse( goodsData );

                                if( goodsJson == null )
                                {
                                    continue;
                                }

                                buy.readShipping( goodsJson );
                            }
                        }
                        catch( Exception e )
                        {
                            // shipping details stay unset if they cannot be decrypted
                        }
                    }
                    catch( ClassCastException e )
                    {
                        continue;
                    }

                    res.add( buy );
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException ( "searchPurchasedBuyings() error: " + e.getMessage() );
        }
        return res;
    }

    /**
     * Selects purchased orders without decrypting; a sale without a seller gives an empty list.
     */
    public List<BuyOrder> searchPurchasedPublicBuyings( Listing sale ) throws FailedException
    {
        List<BuyOrder> res = new ArrayList<BuyOrder>();

        if( sale == null )
        {
            return res;
        }

        if( sale.sellerId == null )
        {
            return res;
        }

        try
        {
            synchronized( lock )
            {
                Storage.listings.update( accountId );

                Storage.updateAccount( sale.sellerId );

                for( BuyOrder buy : searchBuyings( sale ) )
                {
                    if( buy == null )
                    {
                        continue;
                    }

                    if( buy.buyingId == null )
                    {
                        continue;
                    }

                    try
                    {
                        OrderType orderType = getBuyingStatus( buy );

                        if( orderType != OrderType.PURCHASED )
                        {
                            continue;
                        }

                        res.add( buy );
                    }
                    catch( ClassCastException e )
                    {
                        continue;
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException( "searchPurchasedPublicBuyings() error: "
            + e.getMessage() );
        }
        return res;
    }

    /**
     * Sums item quantities, not orders, over buy orders still in BUY status: two pending orders
     * for 2 and 3 items give 5. A null sale or seller gives 0.
     */
    public int countPendingBuyings( Listing sale ) throws FailedException
    {
        if( sale == null )
        {
            return 0;
        }

        if( sale.sellerId == null )
        {
            return 0;
        }

        int res = 0;

        try
        {
            synchronized( lock )
            {
                Storage.listings.update( accountId );

                Storage.updateAccount( sale.sellerId );

                for( BuyOrder buy : searchBuyings( sale ) )
                {
                    if( buy == null )
                    {
                        continue;
                    }

                    if( buy.buyingId == null )
                    {
                        continue;
                    }

                    try
                    {
                        OrderType orderType = getBuyingStatus( buy );

                        if( orderType != OrderType.BUY )
                        {
                            continue;
                        }

                        res += buy.quantity;
                    }
                    catch( ClassCastException e )
                    {
                        continue;
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException( "countPendingBuyings() error: "
            + e.getMessage() );
        }
        return res;
    }

    /**
     * Computes the same quantity sum for orders in PURCHASED status.
     */
    public int countPurchasedBuyings( Listing sale ) throws FailedException
    {
        if( sale == null )
        {
            return 0;
        }

        int res = 0;

        try
        {
            synchronized( lock )
            {
                Storage.listings.update( accountId );

                Storage.updateAccount( sale.sellerId );

                for( BuyOrder buy : searchBuyings( sale ) )
                {
                    try
                    {
                        OrderType orderType = getBuyingStatus( buy );

                        if( orderType != OrderType.PURCHASED )
                        {
                            continue;
                        }

                        res += buy.quantity;
                    }
                    catch( ClassCastException e )
                    {
                        continue;
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException( "countPurchasedBuyings() error: "
            + e.getMessage() );
        }
        return res;
    }

    /**
     * Replays the seller's confirmed and then unconfirmed transactions to set the listing's status
     * and remaining count. The sale comes back unchanged when it lacks a seller, start time or
     * listing id, or when the seller has no log or no transaction list.
     */
    private Listing collapseToStatus( Listing sale ) throws FailedException
    {
        if( sale == null ||
        sale.sellerId == null ||
        sale.startTimestamp == null ||
        sale.listingId == null )
        {
            return sale;
        }

        // A missing quantity counts as one item and is written back to sale.
        if( sale.quantity == null )
        {
            sale.quantity = 1L;
        }

        try
        {
            JSONParser parser = new JSONParser();

            // buyings sent to the seller, less the refunded ones
            Long buyingsQuantity = 0L;

            SellerTxLog sellerLog = Storage
            .sellerLogs.get( sale.sellerId );

            if( sellerLog == null )
            {
                return sale;
            }

            if( sellerLog.transactions == null )
            {
                return sale;
            }

            if( sellerLog.transactions.size() < 0 )
            {
                return sale;
            }

            List<String> txs = new ArrayList<String>(
            sellerLog.transactions );

            // Unconfirmed ids are appended after the confirmed ones, so actions just sent by this
            // class take part in the replay.
            for( String id : sellerLog.unconfirmed )
            {
                txs.add( id );
            }

            // start with the whole quantity available
            sale.remaining = sale.quantity;

            // ACTIVE stands unless a cancel, a sell-out or enough outstanding buys change it
            // below.
            sale.status = ListingStatus.ACTIVE;

            for( String id : txs )
            {
                StoredTransaction transaction;

                if( id == null )
                {
                    continue;
                }

                transaction = TransactionParser.getTransaction( id, true );

                if( transaction == null ||
                transaction.message == null )
                {
                    continue;
                }

                // Transactions without a timestamp are ignored; those up to TIME_TOLERANCE before
                // the listing's own timestamp still count.
                if( transaction.timestamp == null )
                {
                    continue;
                }

                // skip transactions older than the listing
                if( transaction.timestamp <
                sale.startTimestamp -
                Defaults.TIME_TOLERANCE )
                {
                    continue;
                }

                if( transaction.sender == null ||
                transaction.recipient == null )
                {
                    continue;
                }

                try
                {
                    JSONObject json;
                    OrderType orderType;

                    json = (JSONObject)parser.parse( transaction.message );
                    orderType = MarketInfo.typeOf( json );

                    // A CANCEL ends the replay at once. It must come from the seller, be addressed
                    // to the market account and name this listing. Its place in the list does not
                    // matter, because remaining is forced to 0 and no later entry is read.
                    if( orderType == OrderType.CANCEL )
                    {
                        if( !transaction.sender.equals( sale.sellerId ) )
                        {
                            continue;
                        }

                        if( !transaction.recipient.equals( this.accountId ) )
                        {
                            continue;
                        }

                        CancelOrder end = new CancelOrder();

                        end.readGoods( json );

                        if( !sale.listingId.equals( end.goodsId ) )
                        {
                            continue;
                        }

                        sale.remaining = 0L;
                        sale.status = ListingStatus.CANCEL;
                        return sale;
                    }

                    // Each PURCHASED message from the seller for this listing removes its quantity
                    // from remaining, with a missing or zero quantity counting as 1. The recipient
                    // is not checked.
                    if( orderType == OrderType.PURCHASED )
                    {
                        if( !transaction.sender.equals( sale.sellerId ) )
                        {
                            continue;
                        }

                        PurchaseOrder end = new PurchaseOrder();

                        end.readPurchase( json );

                        if( !sale.listingId.equals( end.goodsId ) )
                        {
                            continue;
                        }

                        if( end.quantity == null || end.quantity == 0 )
                        {
                            end.quantity = 1L;
                        }

                        sale.remaining -= end.quantity;
                        continue;
                    }

                    // A refund reduces buyingsQuantity, not remaining, so it frees capacity that
                    // an outstanding buy had taken.
                    if( orderType == OrderType.REFUNDED )
                    {
                        if( !transaction.sender.equals( sale.sellerId ) )
                        {
                            continue;
                        }

                        RefundOrder end = new RefundOrder();

                        end.readRefund( json );

                        if( !sale.listingId.equals( end.goodsId ) )
                        {
                            continue;
                        }

                        if( end.quantity == null || end.quantity == 0 )
                        {
                            end.quantity = 1L;
                        }

                        buyingsQuantity -= end.quantity;
                        continue;
                    }

                    if( orderType == OrderType.BUY )
                    {
                        // only buyings sent to the seller
                        if( !transaction.recipient.equals( sale.sellerId ) )
                        {
                            continue;
                        }

                        // Each matching BUY adds its quantity to buyingsQuantity. Purchased buys
                        // stay counted, because PURCHASED lowers only remaining.
                        BuyOrder end = new BuyOrder();

                        end.readGoods( json );

                        if( !sale.listingId.equals( end.goodsId ) )
                        {
                            continue;
                        }

                        if( end.quantity == null || end.quantity == 0 )
                        {
                            end.quantity = 1L;
                        }

                        buyingsQuantity += end.quantity;
                    }
                }
                catch( ParseException notJson )
                {
                    continue;
                }
                catch( InvalidFieldException notGoods )
                {
                    continue;
                }
                catch( ClassCastException error )
                {
                    continue;
                }
            }

            // Worked example: quantity 3, buys of 2 and 1, and one purchase of 1 give remaining 2
            // and buyingsQuantity 3 ≥ 3, so PENDING. A later refund of 1 drops buyingsQuantity to
            // 2 and the status returns to ACTIVE. Purchases totalling 3 or more give SOLD, with
            // remaining clamped to 0.
            if( sale.remaining <= 0L )
            {
                sale.status = ListingStatus.SOLD;
                sale.remaining = 0L;
            }
            else if( buyingsQuantity >= sale.quantity )
            {
                sale.status = ListingStatus.PENDING;
            }
        }
        catch( Exception e )
        {
            throw new FailedException( "collapseToStatus() error: "
            + e.getMessage() );
        }

        return sale;
    }

    /**
     * Turns a transaction id into a Listing only if it holds a LIST message and its payment
     * covered the fee the market charged around that time; otherwise it returns null. Seller,
     * start and end times and listingId come from the transaction, not the JSON.
     */
    private Listing loadListing( String listingId ) throws FailedException
    {
        Listing sale = null;

        JSONObject json = new JSONObject();

        if( listingId == null )
        {
            return sale;
        }

        StoredTransaction bl;

        try
        {
            // Any failure while fetching the transaction is rewrapped as FailedException; a
            // missing message, timestamp or amount yields null.
            bl = TransactionParser.getTransaction( listingId, true );

            if( bl == null )
            {
                return sale;
            }

            if( bl.message == null )
            {
                return sale;
            }

            if( bl.timestamp == null )
            {
                return sale;
            }

            if( bl.amount == null )
            {
                return sale;
            }
        }
        catch( Exception e )
        {
            throw new FailedException( e.getMessage() );
        }

        try
        {
            JSONParser parser = new JSONParser();
            json = (JSONObject)parser.parse( bl.message );

            OrderType orderType = MarketInfo.typeOf( json );

            if( orderType != OrderType.LIST )
            {
                return sale;
            }

            // Check fee at time lower and upper of deposit, take minimum
            MarketInfo stateLower = MarketInfo.fetchMarket(
            accountId, bl.timestamp - Defaults.TIME_TOLERANCE );
            // The fee is checked against snapshots taken TIME_TOLERANCE before and after the
            // transaction, using the smaller value of each fee. A payment made around a fee change
            // is thus judged at the lower rate: default fees of 100 and 150 give a minimum of 100,
            // so a payment of 120 passes.
            MarketInfo stateUpper = MarketInfo.fetchMarket(
            accountId, bl.timestamp + Defaults.TIME_TOLERANCE );

            Long minFee = Math.min( stateLower.defaultFee,
            stateUpper.defaultFee );
            Long minDoubleFee = Math.min( stateLower.doubleFee,
            stateUpper.doubleFee );

            Long expireTime = ApiUtil.valueOrZero(
            (Long)json.get( "expireTime" ) );

            Long minimalFee = minFee;

            // listings longer than the default time pay the double fee
            if( expireTime > Defaults.DEFAULT_EXPIRE_TIME )
            {
                minimalFee = minDoubleFee;
            }

            // The cap applies after the fee choice, so it only shortens endTimestamp; the fee is
            // still picked from the uncapped expiry.
            if( expireTime > Defaults.MAX_EXPIRE_TIME )
            {
                expireTime = Defaults.MAX_EXPIRE_TIME;
            }
            
            // An underpaid listing yields null. Every lookup that starts from a listing id goes
            // through this method, so it is ignored throughout.
            if( bl.amount < minimalFee )
            {
                return sale;
            }

            sale = new Listing();

            sale.readListing( json );

            // seller and timestamps come from the transaction
            sale.sellerId = ApiUtil.normalizeAccount( bl.sender );

            sale.remaining = 1L;

            sale.startTimestamp = bl.timestamp;
            sale.endTimestamp = bl.timestamp + expireTime;

            // mark with transaction id
            sale.listingId = bl.id;

            // UNKNOWN marks a listing whose transactions have not been replayed; among the
            // callers, only findListing passes it on to collapseToStatus.
            sale.status = ListingStatus.UNKNOWN;

            // for empty state default
            // number of remaining goods
            sale.remaining = sale.quantity;

            return sale;
        }
        catch( ParseException notJson )
        {
            return null;
        }
        catch( InvalidFieldException notGoods )
        {
            return null;
        }
        catch( ClassCastException error )
        {
            return null;
        }
    }

    /**
     * Collects every BUY message sent to the seller whose goodsId equals sale.listingId, drawn
     * from the seller's confirmed and then unconfirmed ids, and fills each BuyOrder from its
     * transaction. No status filter is applied; callers pass each result through getBuyingStatus.
     */
    private static List<BuyOrder> searchBuyings( Listing sale ) throws FailedException
    {
        List<BuyOrder> res = new ArrayList<BuyOrder>();

        if( sale == null )
        {
            return res;
        }

        if( sale.sellerId == null )
        {
            return res;
        }

        try
        {
            SellerTxLog sellerLog = Storage.sellerLogs
            .get( sale.sellerId );

            if( sellerLog == null )
            {
                return res;
            }

            if( sellerLog.transactions == null )
            {
                return res;
            }

            if( sellerLog.transactions.size() < 0 )
            {
                return res;
            }

            List<String> txs = new ArrayList<String>(
            sellerLog.transactions );

            for( String id : sellerLog.unconfirmed )
            {
                txs.add( id );
            }

            JSONParser parser = new JSONParser();

            for( String id : txs )
            {
                if( id == null )
                {
                    continue;
                }

                StoredTransaction bl = TransactionParser.getTransaction( id, false );

                if( bl == null )
                {
                    continue;
                }

                if( bl.message == null )
                {
                    continue;
                }

                // only transactions sent to the seller
                if( !sale.sellerId.equals( bl.recipient ) )
                {
                    continue;
                }

                try
                {
                    JSONObject json = (JSONObject)parser.parse( bl.message );

                    OrderType orderType = MarketInfo.typeOf( json );

                    if( orderType != OrderType.BUY )
                    {
                        continue;
                    }

                    BuyOrder buy = new BuyOrder();

                    buy.readGoods( json );

                    // sale.listingId is the transaction id that loadListing stored, and it must be
                    // set for this comparison.
                    if( !sale.listingId.equals( buy.goodsId ) )
                    {
                        continue;
                    }

                    buy.sellerId = sale.sellerId;
                    buy.buyer = bl.sender;
                    buy.amount = ApiUtil.valueOrZero( bl.amount );
                    buy.buyingId = bl.id;
                    buy.timestamp = bl.timestamp;
                    // deadline is computed the same way as in findBuyOrder.
                    buy.deadline = bl.timestamp + buy.expireTime;
                    buy.encryptedMessage = bl.encryptedMessage;

                    res.add( buy );
                }
                catch( ParseException notJson )
                {
                    continue;
                }
                catch( InvalidFieldException | ClassCastException error )
                {
                    continue;
                }
            }
        }
        catch( Exception e )
        {
            throw new FailedException( "searchBuyings() error: "
            + e.getMessage() );
        }
        return res;
    }

    /**
     * Works out what happened to one buy order by scanning the seller's log in order, starting
     * from EMPTY. The buy's own transaction id sets BUY; after that, the first PURCHASED or
     * REFUNDED message from the seller naming the same goodsId and buyingId is returned. A
     * settlement listed before the buy is ignored because res is still EMPTY, so list order
     * decides: [buy A, purchased A] gives PURCHASED, [refund A, buy A] gives BUY.
     */
    private static OrderType getBuyingStatus( BuyOrder buy ) throws FailedException
    {
        OrderType res = OrderType.EMPTY;

        if( buy == null )
        {
            return res;
        }

        if( buy.sellerId == null )
        {
            return res;
        }

        if( buy.timestamp == null )
        {
            return res;
        }

        try
        {
            JSONParser parser = new JSONParser();

            SellerTxLog sellerLog = Storage.sellerLogs
            .get( buy.sellerId );

            if( sellerLog == null )
            {
                return res;
            }

            if( sellerLog.transactions == null )
            {
                return res;
            }

            if( sellerLog.transactions.size() < 0 )
            {
                return res;
            }

            List<String> txs = new ArrayList<String>(
            sellerLog.transactions );

            for( String id : sellerLog.unconfirmed )
            {
                txs.add( id );
            }

            for( String id : txs )
            {
                if( id == null )
                {
                    continue;
                }

                StoredTransaction bl = TransactionParser.getTransaction( id, false );

                if( bl == null )
                {
                    continue;
                }

                if( bl.message == null )
                {
                    continue;
                }

                // Entries more than TIME_TOLERANCE older than the buy cannot settle it and are
                // skipped.
                if( bl.timestamp < buy.timestamp -
                Defaults.TIME_TOLERANCE )
                {
                    continue;
                }

                try
                {
                    JSONObject json = (JSONObject)parser.parse( bl.message );

                    OrderType orderType = MarketInfo.typeOf( json );

                    // The buy is recognised by its transaction id alone, not by the message
                    // contents.
                    if( orderType == OrderType.BUY )
                    {
                        if( !id.equals( buy.buyingId ) )
                        {
                            continue;
                        }

                        res = OrderType.BUY;
                        continue;
                    }

                    if( orderType == OrderType.PURCHASED )
                    {
                        if( res != OrderType.BUY )
                        {
                            continue;
                        }

                        if( !buy.sellerId.equals( bl.sender ) )
                        {
                            continue;
                        }

                        PurchaseOrder purchase = new PurchaseOrder();

                        purchase.readPurchase( json );

                        if( !purchase.goodsId.equals( buy.goodsId )
                        || !purchase.buyingId.equals( buy.buyingId ) )
                        {
                            continue;
                        }

                        return OrderType.PURCHASED;
                    }

                    if( orderType == OrderType.REFUNDED )
                    {
                        if( res != OrderType.BUY )
                        {
                            continue;
                        }

                        if( !buy.sellerId.equals( bl.sender ) )
                        {
                            continue;
                        }

                        RefundOrder refund = new RefundOrder();

                        refund.readRefund( json );

                        if( !refund.goodsId.equals( buy.goodsId )
                        || !refund.buyingId.equals( buy.buyingId ) )
                        {
                            continue;
                        }

                        return OrderType.REFUNDED;
                    }
                }
                catch( ParseException notJson )
                {
                    continue;
                }
                catch( InvalidFieldException | ClassCastException error )
                {
                    continue;
                }
            }
        }
        catch( AccountException error )
        {
            throw new FailedException ( error.getMessage() );
        }

        return res;
    }
}
