package de.rendavia.ticketkauf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.ticketkauf.backend.BackendLoader;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;

import java.lang.reflect.Field;

import standin.shop.PaymentService;
import standin.shop.ShopStandIn;
import standin.shop.UnpaidPaymentService;

/**
 * Prepares a test of the ticket library against the stand-in shop as the library's host does:
 * backends loaded and the built-in one active, a fresh database, the test user signed in.
 */
public final class ShopTesting {

    /** Payment that goes through: set by tests only. */
    public static final PaymentService PAID = new PaymentService() {
        @Override
        public boolean pay(String user, String paymentMethodId, double amount, String orderNumber) {
            return true;
        }
    };

    private ShopTesting() {
    }

    public static Context setUp(boolean signedIn) throws Exception {
        ShopStandIn.start().reset();
        ShopStandIn.setPaymentService(new UnpaidPaymentService());
        // Library singletons outlive a test's application; each test starts with new ones.
        Field db = DatabaseProvider.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        ProductPriceRequestBody.free();
        ProductPurchaseRequestBody.free();
        Context app = RuntimeEnvironment.getApplication();
        // only the app's own backends, as in a new process (a test may have listed others)
        ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getStaticField(BackendManager.class, "backends")).clear();
        BackendLoader.loadBackends(app);
        BackendManager.loadActiveBackend(app);
        if (signedIn) {
            Session.login(app, ShopStandIn.TEST_USER, ShopStandIn.TEST_PASSWORD, true);
        }
        return app;
    }
}
