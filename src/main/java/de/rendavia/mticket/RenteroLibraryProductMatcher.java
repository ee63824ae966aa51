package de.rendavia.mticket;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.ProductPeer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Resolves a library product (ticket name plus optional sub-product names) to a stored product,
 * and collects each matched sub-product together with the layout field that accepts it.
 */
public class RenteroLibraryProductMatcher {
    private static final String TAG = RenteroLibraryProductMatcher.class.getSimpleName();
    private Context mContext;
    private BaseProduct mProduct;
    private ProductPeer mProductPeer;
    private List<SubProductMatchResult> mSubProducts = new ArrayList<SubProductMatchResult>();

    /**
     * constructor if no tickeoslibraryproduct should be matched
     *
     * @param context
     */
    public RenteroLibraryProductMatcher(Context context) {
        mContext = context;
        mProductPeer = new ProductPeer(mContext, DatabaseProvider.getInstance(mContext));
    }

    /**
     * constructor
     *
     * @param context
     * @param tickeoslibraryproduct
     * @throws RenteroLibrary.ProductNotFoundException when no matching product could be found
     */
    public RenteroLibraryProductMatcher(Context context, RenteroLibraryProduct tickeoslibraryproduct) throws RenteroLibrary.ProductNotFoundException {
        mContext = context;
        mProductPeer = new ProductPeer(mContext, DatabaseProvider.getInstance(mContext));

        // A null product throws with the literal "null" for both name and sub-products, so callers
        // get ProductNotFoundException rather than a NullPointerException.
        if (tickeoslibraryproduct == null) {
            throw new RenteroLibrary.ProductNotFoundException("null", "null");
        }
        if (!isExistingProduct(tickeoslibraryproduct)) {
            throw new RenteroLibrary.ProductNotFoundException(tickeoslibraryproduct.getTicketName(), tickeoslibraryproduct.getSubProducts().toString());
        }
    }

    /**
     * match an tickeoslibrary product to a product in the app (also matches subproducts)
     *
     * @param tickeoslibraryproduct
     * @return true if successful and false if not
     */
    public boolean isExistingProduct(RenteroLibraryProduct tickeoslibraryproduct) {
        // mProduct is only set on a successful match; a failed match leaves any earlier product in
        // place.
        boolean is_existing_product;
        if (tickeoslibraryproduct != null) {
            BaseProduct product = null;
            // A product without a ticket name is reported as not existing, and the database is
            // never queried.
            if (tickeoslibraryproduct.getTicketName() != null) {
                product = matchProduct(tickeoslibraryproduct.getTicketName(), tickeoslibraryproduct.getSubProducts());
            }

            if (product != null) {
                mProduct = product;
                is_existing_product = true;
            } else {
                is_existing_product = false;
            }
        } else {
            is_existing_product = false;
        }

        return is_existing_product;
    }

    /**
     * return product if one is set
     *
     * @return null if none is set
     */
    public BaseProduct getProduct() {
        return mProduct;
    }

    /**
     * get if the match has subproducts or not
     *
     * @return true if it has subproducts and false if not
     */
    public boolean hasSubProducts() {
        return mSubProducts.size() > 0;
    }

    /**
     * return a list of all Matched subproducts
     *
     * @return
     */
    public List<BaseProduct> getSubProducts() {
        List<BaseProduct> subproducts = new ArrayList<BaseProduct>();
        for (SubProductMatchResult sub_product : mSubProducts) {
            subproducts.add(sub_product.getSubProduct());
        }
        return subproducts;
    }

    /**
     * return a hashmap where the key is the name of the layout field and the jsonobject is containing the subproduct id of
     * the corresponding matched subproduct
     *
     * @return
     */
    public HashMap<String, JsonObject> getSubProductHashMap() {
        // Keyed by layout field name, so two sub-products matched to the same field leave only the
        // last one in the map.
        HashMap<String, JsonObject> sub_products = new HashMap<String, JsonObject>();
        for (SubProductMatchResult sub_product : mSubProducts) {
            JsonObject jsonSubProd = new JsonObject();
            // The id is stored as a string property; e.g. product id 17 becomes
            // {"product_id":"17"}.
            jsonSubProd.addProperty("product_id", String.valueOf(sub_product.getSubProduct().getProductId()));
            sub_products.put(sub_product.getLayoutField().getName(), jsonSubProd);
        }
        return sub_products;
    }

    /**
     * finds the product with the matching name and its subproducts if necessary
     *
     * @param product_name
     * @param sub_products_names
     * @return
     */
    private BaseProduct matchProduct(String product_name, List<String> sub_products_names) {
        List<BaseProduct> prodlist = mProductPeer.getProductByName(product_name, true);
        BaseProduct product = null;

        if (prodlist != null && prodlist.size() > 0) {
            // Only the first product returned for the name is used; further products with the same
            // name are ignored.
            product = prodlist.get(0);
            // Sub-product names are tried in list order, and each hit is appended to mSubProducts
            // as soon as it is found.
            if (sub_products_names != null && sub_products_names.size() != 0) {
                int first_match = mSubProducts.size();
                for (String sub_products_name : sub_products_names) {
                    SubProductMatchResult result = matchSubProduct(product, sub_products_name);
                    if (result != null) {
                        mSubProducts.add(result);
                    } else {
                        //a sub product could not be found
                        mSubProducts.subList(first_match, mSubProducts.size()).clear();
                        List<String> reduced_list = new ArrayList<String>(sub_products_names);
                        reduced_list.remove(sub_products_name);
                        //try again. if one product is now found than try to find next subproduct
                        BaseProduct reduced_list_product = matchProduct(sub_products_name, reduced_list);
                        // The recursive result replaces the current product either way, and the
                        // loop stops, so the remaining names are handled only by the recursive
                        // call.
                        if (reduced_list_product != null) {
                            product = reduced_list_product;
                            break;
                        } else {
                            product = null;
                            break;
                        }

                    }
                }
            }
        }
        return product;
    }

    /**
     * returns the matching subproduct to the parent-product If an appropriate subproduct could not be found null is returned
     *
     * @param product_name
     * @return null if product could not be found or the matching subproduct with its layout field
     */
    private SubProductMatchResult matchSubProduct(BaseProduct prod, String product_name) {
        SubProductMatchResult match = null;
        List<BaseProduct> subprodlist = mProductPeer.getProductByName(product_name, false);
        if (subprodlist != null && subprodlist.size() > 0) {
            LogCat.v(TAG, "found subProducts: " + subprodlist.toString());
            //check if any of the found subproducts is matching one of the possible subproducts of the current product
            List<BaseLayoutField> layout_fields = prod.getSubProductFields();
            // The labeled break leaves both loops on the first hit. The earliest candidate in
            // subprodlist wins, paired with the first layout field that lists its id.
            order_traversal:
            for (BaseProduct subprod : subprodlist) {
                for (BaseLayoutField field : layout_fields) {
                    if (field.getSubProductIds().contains(subprod.getProductId())) {
                        match = new SubProductMatchResult(field, subprod);
                        break order_traversal;
                    }
                }
            }
        }

        return match;
    }

    /**
     * Pairs a matched sub-product with the layout field of the parent product whose sub-product
     * ids contain it.
     */
    private class SubProductMatchResult {
        private BaseProduct mSubProduct;
        private BaseLayoutField mLayoutField;

        public SubProductMatchResult(BaseLayoutField layoutField, BaseProduct subProduct) {
            mLayoutField = layoutField;
            mSubProduct = subProduct;
        }

        public BaseLayoutField getLayoutField() {
            return mLayoutField;
        }

        public BaseProduct getSubProduct() {
            return mSubProduct;
        }
    }
}
