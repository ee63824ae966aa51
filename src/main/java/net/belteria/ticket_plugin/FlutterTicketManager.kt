/*
 * Bridges a Flutter plugin to a TicketManager. Requests from Dart arrive as method calls carrying
 * JSON strings; JsonConverter turns them into domain objects, and most are forwarded to the
 * manager inside GlobalScope coroutines. Results come back later through listeners that the
 * ticketManager setter registers. Each listener converts its payload or error into a JSON string
 * and passes it to handleData, which posts it to the event sink on the UI thread. Events reach
 * Flutter only while activity and eventSink are both set, and a few calls answer a
 * MethodChannel.Result instead of using the event stream.
 */
package net.belteria.ticket_plugin

import android.app.Activity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.InternalSerializationApi
import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.Product
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.ValidationResult
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.Voucher

/**
 * Forwards Flutter plugin calls to a TicketManager and streams the manager's listener callbacks
 * back to Flutter as JSON strings.
 */
@InternalSerializationApi
class FlutterTicketManager {
    /**
     * Every event from handleData is sent through this sink. While it is null, results are
     * discarded without any error.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * Used only to reach the UI thread in handleData. While it is null, every event is dropped,
     * even if eventSink is set.
     */
    var activity: Activity? = null
    /**
     * This setter is the only place where listeners are wired, so a manager must be assigned
     * through this property before its callbacks reach Flutter. Assigning a new manager does not
     * unregister the listeners on the previous one.
     */
    var ticketManager: TicketManager? = null
        set(value) {
            // The field is stored before registration because every following line reads
            // ticketManager through the getter. Without this, the listeners would be attached to
            // the previous manager.
            field = value

            // A single callback carries either a product or an error, and both are handed to the
            // converter, which builds one result package from them.
            ticketManager?.setProductDataFormValidationListener { product: Product?, belteriaError: BelteriaError? ->
                validationFormResult(
                    product,
                    belteriaError
                )
            }

            // Success and failure arrive through separate listeners. Each failure handler below
            // tags its error with its own type string so Dart can tell them apart on the shared
            // stream.
            ticketManager?.setProductValidationResultListener { validationResult(it) }
            ticketManager?.setProductValidationErrorListener { validationError(it) }

            ticketManager?.setProductListListener { onProductList(it) }
            ticketManager?.setProductListError { onProductListError(it) }

            ticketManager?.setTripResultsProductListListener { onTripResultsProductList(it) }
            ticketManager?.setTripResultsProductListError { onTripResultsProductListError(it) }

            ticketManager?.setCreateOrderListener { orderResult(it) }
            ticketManager?.setCreateOrderError { orderResultError(it) }


            ticketManager?.setQrCodeListener { qrCode(it) }
            ticketManager?.setQrCodeError { qrCodeError(it) }

            ticketManager?.setUploadPermitListener { uploadPermitListener(it) }

            ticketManager?.setVoucherStatusListener { voucherStatusListener(it) }
            ticketManager?.setVoucherStatusError { voucherStatusError(it) }

            // The ticket list always arrives together with an optional error, unlike the split
            // success and error listeners above.
            ticketManager?.setMyTicketsListener { list: List<MyTicket>, belteriaError: BelteriaError? ->
                onMyTickets(list, belteriaError)
            }

            ticketManager?.setProductFromCreditListener { product: Product?, belteriaError: BelteriaError? ->
                productFromCreditListener(product, belteriaError)
            }

            ticketManager?.setSaveExternalProductListener { ticket: ExternalMyTicket?, belteriaError: BelteriaError? ->
                saveExternalProductListener(ticket, belteriaError)
            }

            ticketManager?.setGetExternalProductsListener { list: List<ExternalMyTicket>?, belteriaError: BelteriaError? ->
                getExternalProductsListener(list, belteriaError)
            }

            ticketManager?.setDeleteExternalProductListener { s: String?, belteriaError: BelteriaError? ->
                deleteExternalProductListener(s, belteriaError)
            }

            ticketManager?.setCreateOrderResultListener { list: List<MyTicket>, belteriaError: BelteriaError? ->
                createOrderResultListener(list, belteriaError)
            }
        }

    /**
     * Runs on the caller's thread rather than in a coroutine. Both dates are converted from
     * strings before the call, and nothing is returned here.
     */
    fun getPurchasedTickets(
        fromDateString: String,
        toDateString: String,
        index: Int,
        maxNumber: Int
    ) {
        ticketManager?.getPurchasedTickets(
            JsonConverter.convertDateTimeStringToBelteriaDateTime(
                fromDateString
            ),
            JsonConverter.convertDateTimeStringToBelteriaDateTime(toDateString),
            index,
            maxNumber
        )
    }

    fun validationFormResult(product: Product?, belteriaError: BelteriaError?) {
        handleData(JsonConverter.convertValidateProductFormResult(product, belteriaError))
    }

    fun productFromCreditListener(product: Product?, belteriaError: BelteriaError?) {
        handleData(JsonConverter.convertProductFromCreditResult(product, belteriaError))
    }

    fun onProductList(productList: List<Product>) {
        handleData(JsonConverter.convertProductListToJson(productList))
    }

    fun onTripResultsProductList(productList: List<Product>) {
        // Differs from onProductList only in the true argument passed to the shared converter.
        handleData(JsonConverter.convertProductListToJson(productList, true))
    }

    fun validationResult(validationResult: ValidationResult) {
        handleData(
            JsonConverter.convertValidationResultToJson(
                validationResult
            )
        )
    }

    fun orderResult(response: CreateOrderRequestResult) {
        handleData(JsonConverter.convertCreateOrderRequestResult(response))
    }

    /**
     * Errors are wrapped with a fixed type string, here ORDER_RESULT_ERROR, so they share the
     * event stream with success packages.
     */
    fun orderResultError(ticketingError: BelteriaError) {
        handleData(
            JsonConverter.convertTicketingErrorToJson(
                ticketingError,
                "ORDER_RESULT_ERROR"
            )
        )
    }

    fun qrCode(barcodeString: String) {
        // Wraps the raw barcode string in a package typed TICKET_BARCODE_RESULT.
        handleData(JsonConverter.createJsonPackage("TICKET_BARCODE_RESULT", barcodeString))
    }

    fun onTripResultsProductListError(belteriaError: BelteriaError) {
        handleData(
            JsonConverter.convertTicketingErrorToJson(
                belteriaError,
                "TRIP_RESULTS_PRODUCT_LIST_ERROR"
            )
        )
    }

    /**
     * Private, unlike the matching trip-results error handler, because it is reached only through
     * the listener registered in the setter.
     */
    private fun onProductListError(belteriaError: BelteriaError) {
        handleData(
            JsonConverter.convertTicketingErrorToJson(
                belteriaError,
                "PRODUCT_LIST_ERROR"
            )
        )
    }

    fun validationError(ticketingError: BelteriaError) {
        handleData(
            JsonConverter.convertTicketingErrorToJson(
                ticketingError,
                "VALIDATION_ERROR"
            )
        )
    }

    fun qrCodeError(ticketingError: BelteriaError) {
        handleData(
            JsonConverter.convertTicketingErrorToJson(
                ticketingError,
                "TICKET_BARCODE_ERROR"
            )
        )
    }

    fun uploadPermitListener(uploadIds: List<Long>) {
        handleData(JsonConverter.convertUploadPermitResultList(uploadIds))
    }

    fun voucherStatusListener(voucher: Voucher) {
        handleData(JsonConverter.convertVoucher(voucher))
    }

    fun voucherStatusError(voucherError: BelteriaError) {
        handleData(
            JsonConverter.convertTicketingErrorToJson(
                voucherError,
                "VOUCHER_STATUS_ERROR"
            )
        )
    }

    fun onMyTickets(list: List<MyTicket>, belteriaError: BelteriaError?) {
        handleData(JsonConverter.convertMyTicketResult(list, belteriaError))
    }

    fun createOrderResultListener(list: List<MyTicket>, belteriaError: BelteriaError?) {
        handleData(JsonConverter.convertCreateOrderResult(list, belteriaError))
    }

    private fun deleteExternalProductListener(response: String?, belteriaError: BelteriaError?) {
        handleData(JsonConverter.convertDeleteExternalProductResult(response, belteriaError))
    }

    private fun getExternalProductsListener(
        list: List<ExternalMyTicket>?,
        belteriaError: BelteriaError?
    ) {
        handleData(JsonConverter.convertGetExternalProductsResult(list, belteriaError))
    }

    private fun saveExternalProductListener(
        externalMyTicket: ExternalMyTicket?,
        belteriaError: BelteriaError?
    ) {
        handleData(JsonConverter.convertSaveExternalProductResult(externalMyTicket, belteriaError))
    }

    /**
     * Returns immediately. Any outcome reaches Flutter only through the listeners registered in
     * the ticketManager setter.
     */
    fun saveExternalProduct(productJsonString: String, userId: Long) {
        // The JSON is parsed inside the coroutine, so a parse failure is raised there and not to
        // the plugin caller.
        GlobalScope.launch {
            ticketManager?.saveExternalProduct(
                JsonConverter.convertJsonToProduct(productJsonString),
                userId
            )
        }
    }

    fun getSavedExternalProducts() {
        GlobalScope.launch { ticketManager?.getExternalProducts() }
    }

    fun deleteSavedExternalProduct(externalMyTicketId: String) {
        GlobalScope.launch { ticketManager?.deleteExternalProduct(externalMyTicketId) }
    }

    fun validateProduct(productJsonString: String, isDirectPurchase: Boolean) {
        GlobalScope.launch {
            ticketManager?.validateProduct(
                JsonConverter.convertJsonToProduct(productJsonString),
                isDirectPurchase
            )
        }
    }

    fun purchaseShoppingCart() {
        GlobalScope.launch {
            ticketManager?.purchaseShoppingCart()
        }
    }

    fun sendCreateOrderResultPayload(createOrderResultPayloadString: String) {
        GlobalScope.launch {
            ticketManager?.sendCreateOrderResultPayload(
                JsonConverter.convertJsonToCreateOrderResultPayload(
                    createOrderResultPayloadString
                )
            )
        }
    }

    /**
     * Unlike the coroutine-based requests, this parses the JSON and updates the cart synchronously
     * on the caller's thread.
     */
    fun addToShoppingCart(productJsonString: String) {
        ticketManager?.addProductToShoppingCart(JsonConverter.convertJsonToProduct(productJsonString))
    }

    fun clearShoppingCart() {
        ticketManager?.clearShoppingCart()
    }

    /**
     * Clears the voucher by setting null on the manager's cart. It does nothing when there is no
     * manager or cart.
     */
    fun clearVoucher() {
        ticketManager?.shoppingCart?.setVoucher(null)
    }

    fun removeItemFromShoppingCart(shoppingCartItemJsonString: String) {
        ticketManager?.removeItemFromShoppingCart(JsonConverter.convertJsonToShoppingCartItem(shoppingCartItemJsonString))
    }

    /**
     * The !! throws a NullPointerException when either ticketManager or its shoppingCart is null,
     * so callers must set the manager first.
     */
    fun getShoppingCart(): String =
        ticketManager?.shoppingCart?.let { JsonConverter.convertShoppingCart(it) }!!

    fun getDirectProducts(updateProductList: Boolean) {
        GlobalScope.launch {
            ticketManager?.getProductList(updateProductList)
        }
    }

    /**
     * Answers through the given result instead of the event sink. When no manager is set, the pair
     * is null and the converter receives null for both the product list and the error.
     */
    fun getExternalProductList(updateProductList: Boolean, result: MethodChannel.Result) {
        GlobalScope.launch {
            var productList: Pair<List<Product>, BelteriaError?>? =
                ticketManager?.getExternalProductList(updateProductList)
            // The method channel result has to be answered on the main thread
            withContext(Dispatchers.Main) {
                // The combined products and error are turned into a string and wrapped with a null
                // type, because the reply is matched to its request and needs no event tag.
                result.success(
                    JsonConverter.createJsonPackage(
                        null,
                        JsonConverter.convertProductListErrorCombo(
                            productList?.first,
                            productList?.second
                        ).toString()
                    )
                )
            }
        }
    }

    fun getTripResultsProducts(updateProductList: Boolean) {
        GlobalScope.launch {

            ticketManager?.getTripResultsProductList(updateProductList)
        }
    }

    /**
     * Returns false when no manager is set. The cast throws ClassCastException if the converter
     * returns something other than a ProductDataForm.
     */
    fun isFromTripResultPurchasable(productForm: String) =
        ticketManager?.isFromTripResultPurchasable((JsonConverter.convertJsonToProductDataForm(productForm)) as ProductDataForm)
            ?: false

    fun isDirectlyPurchasable(productForm: String) =
        (ticketManager?.isDirectlyPurchasable((JsonConverter.convertJsonToProductDataForm(productForm)) as ProductDataForm)
            ?: false)

    /**
     * Parsing and casting happen inside the coroutine, so a malformed form fails there. The
     * verdict comes back through the form validation listener.
     */
    fun validateProductDataForm(productForm: String) {
        GlobalScope.launch {
            ticketManager?.validateProductDataForm((JsonConverter.convertJsonToProductDataForm(productForm)) as ProductDataForm)
        }
    }

    fun getProductFromCredit(creditMyTicket: String) {
        GlobalScope.launch {
            ticketManager?.getProductFromCredit(JsonConverter.convertJsonToCreditMyTicket(creditMyTicket))
        }
    }

    /**
     * Every listener handler sends its output through here. Flutter event sinks have to be called
     * on the platform's main thread, which is why the send is posted with runOnUiThread.
     */
    fun handleData(data: String) {
        activity?.runOnUiThread {
            eventSink?.success(data)
        }
    }


    /**
     * The call is launched in the background, and its outcome arrives only through the listeners
     * registered in the setter.
     */
    fun requestBarcode(id: Long) {
        GlobalScope.launch {
            ticketManager?.getTicketBarcode(id)
        }
    }

    /**
     * The image bytes are passed to the manager unchanged, and the upload runs in a background
     * coroutine.
     */
    fun uploadPermit(imageByteArray: ByteArray) {
        GlobalScope.launch {
            ticketManager?.uploadPermit(imageByteArray)
        }
    }

    fun validateVoucherCode(voucherCode: String) {
        GlobalScope.launch {
            ticketManager?.validateVoucher(voucherCode)
        }
    }

    /**
     * Runs synchronously on the caller's thread. Nothing is done when no manager is set.
     */
    fun login(accessToken: String, expiresIn: Long) {
        ticketManager?.login(accessToken, expiresIn)
    }

    fun logout() {
        ticketManager?.logout()
    }


    fun addFavouriteProduct(
        productJsonString: String,
        userId: Long,
        result: MethodChannel.Result
    ) {
        // Only builds the call object inside the coroutine, passing this instance and the result.
        // Whatever the object does with them happens in its own code.
        GlobalScope.launch {
            AddFavouriteProductCall(
                this@FlutterTicketManager,
                productJsonString,
                userId,
                result
            )
        }
    }

    fun deleteFavouriteProduct(
        productJsonString: String,
        result: MethodChannel.Result
    ) {

        GlobalScope.launch {
            DeleteFavouriteProductCall(
                this@FlutterTicketManager,
                productJsonString,
                result
            )
        }
    }

    /**
     * Like the other favourite operations, this hands the method-channel result to a call object
     * instead of replying through the event stream.
     */
    fun getFavouriteProducts(result: MethodChannel.Result) {
        GlobalScope.launch {

            GetFavouriteProductsCall(
                this@FlutterTicketManager,
                result
            )
        }
    }


}
