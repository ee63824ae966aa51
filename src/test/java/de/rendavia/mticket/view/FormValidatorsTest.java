/*
 * Builds DefaultFieldHandler forms around one LayoutBlockView, using layout blocks from
 * ShopStandIn responses or parsed from inline JSON. The tests fill the forms with JsonObject
 * values, then check hasLocalErrors and the JSON the form would send. A later fillFields call sets
 * only the fields it names, and earlier values stay, as the payment test shows by sending a holder
 * that was filled only the first time.
 */
package de.rendavia.mticket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.ticketkauf.ShopTesting;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.helper.BaseLayoutFieldDeserializer;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.requestclient.CustomerDataGetRequest;
import de.rendavia.ticketkauf.requestclient.PaymentMethodListRequest;

import java.util.Collections;
import java.util.List;

import standin.StandInTestRunner;
import standin.shop.ShopStandIn;

/**
 * Forms built from the shop's layout blocks take a field's entry only when it passes the validators
 * that the field's content names (required, pattern, minimum length).
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class FormValidatorsTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ShopTesting.setUp(true);
        // A plain activity, taken through setup, hosts the views that the forms create.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the library's screens take the active backend's theme
        activity.setTheme(BackendManager.getActiveThemeId(activity));
    }

    private DefaultFieldHandler form(BaseLayoutBlock block, String requestBlock) {
        LayoutBlockView view = new LayoutBlockView(activity, block, null);
        // requestBlock names the JSON object that getFieldValuesAsJson puts the values under,
        // which is why the assertions read sent.getAsJsonObject("payment_method").
        return new DefaultFieldHandler(activity, Collections.singletonList(view), null, requestBlock);
    }

    private static JsonObject values(String... pairs) {
        JsonObject values = new JsonObject();
        // The arguments alternate name and value, so values("a", "1", "b", "2") gives
        // {"a":"1","b":"2"}; the count must be even, or pairs[i + 1] runs past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            values.addProperty(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void paymentFormChecksRequiredFieldsAndPattern() throws Exception {
        PaymentMethodListRequest list = new PaymentMethodListRequest(ShopStandIn.TEST_USER + ":" + ShopStandIn.TEST_PASSWORD);
        list.execute();
        // The first method in ShopStandIn's list must be sepa; its first layout block is the form
        // under test.
        Payment sepa = list.parseResponse().getPaymentMethods().get(0);
        assertEquals("sepa", sepa.getId());
        DefaultFieldHandler form = form(sepa.getLayoutBlocks().get(0), "payment_method");

        form.fillFields(values("account_holder", "Erika Mustermann", "iban", "DE0212"));
        // The shortened IBAN fails the block's pattern validator while both required fields are
        // filled, so the pattern alone causes the error.
        assertTrue("an IBAN off the pattern is not taken", form.hasLocalErrors(true));
        // Only iban is filled again, and the holder from the first fill stays in the form.
        form.fillFields(values("iban", "DE02120300000000202051"));
        assertFalse(form.hasLocalErrors(true));
        // The result nests every field under the payment_method object that form() was given.
        JsonObject sent = form.getFieldValuesAsJson(new JsonObject(), false, Collections.<String, List<String>>emptyMap());
        assertEquals("Erika Mustermann", sent.getAsJsonObject("payment_method").get("account_holder").getAsString());
        assertEquals("DE02120300000000202051", sent.getAsJsonObject("payment_method").get("iban").getAsString());
        // the shown block still reads as its JSON, without following its fields back to itself
        assertTrue(sepa.getLayoutBlocks().get(0).toString().contains("\"name\":\"iban\""));
    }

    @Test
    public void readOnlyBoxHoldsNoFormUpAndAnUnofferedChoiceReplacesTheChosenOne() throws Exception {
        // Parses two payment_property fields with BaseLayoutFieldDeserializer: a read-only
        // checkbox and a choice between visa and amex.
        BaseLayoutBlock block = new GsonBuilder().registerTypeAdapter(BaseLayoutField.class, new BaseLayoutFieldDeserializer()).create()
                .fromJson("{\"headline\":\"Karte\",\"fields\":["
                        + "{\"type\":\"payment_property\",\"name\":\"terms\",\"label\":\"AGB\",\"request_block\":\"payment_method\","
                        + "\"content\":{\"type\":\"checkbox\",\"readonly\":true}},"
                        + "{\"type\":\"payment_property\",\"name\":\"brand\",\"label\":\"Marke\",\"request_block\":\"payment_method\","
                        + "\"content\":{\"type\":\"choice\",\"choices\":[{\"key\":\"visa\",\"value\":\"Visa\"},{\"key\":\"amex\",\"value\":\"Amex\"}]}}]}",
                        BaseLayoutBlock.class);
        DefaultFieldHandler form = form(block, "payment_method");
        assertFalse("the user can't tick a read-only box", form.hasLocalErrors(true));

        form.fillFields(values("brand", "visa"));
        assertTrue(form.getFieldValuesAsJson(new JsonObject(), false, Collections.<String, List<String>>emptyMap()).toString().contains("visa"));
        // diners is not among the choices, yet after this fill visa is gone from the sent JSON, so
        // an unoffered value replaces the chosen one rather than being ignored.
        form.fillFields(values("brand", "diners"));
        assertFalse(form.getFieldValuesAsJson(new JsonObject(), false, Collections.<String, List<String>>emptyMap()).toString().contains("visa"));
    }

    @Test
    public void customerFormChecksTheMinimumLength() throws Exception {
        CustomerDataGetRequest request = new CustomerDataGetRequest(activity);
        // The first layout block of the customer data response is used with the request block
        // customer.
        DefaultFieldHandler form = form(request.execute().getLayoutBlocks().get(0), "customer");

        form.fillFields(values("email", "erika@example.org", "password", "12345", "first_name", "Erika", "last_name", "Mustermann"));
        assertTrue("five characters are too few", form.hasLocalErrors(true));
        form.fillFields(values("password", "123456"));
        // Five characters fail and six pass, so the password's minimum length is six.
        assertFalse(form.hasLocalErrors(true));
    }
}
