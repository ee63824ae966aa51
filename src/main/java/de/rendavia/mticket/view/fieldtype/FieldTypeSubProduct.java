/*
 * Handler for sub-product fields whose view depends on the content's "selection_mode", "single" or
 * "multiple". Its choices come from the "subproduct_list" entry: each listed id is resolved to a
 * product through ProductPeer using the field view's context, and each found product becomes a
 * Choice. The product list and the choices are built lazily and cached on the first successful
 * call.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtype2.ViewType;
import de.rendavia.mticket.view.viewtype2.ViewTypeDialogChoiceSubProduct;
import de.rendavia.mticket.view.viewtype2.ViewTypeMultipleSubProduct;
import de.rendavia.mticket.view.viewtype2.ViewTypeNothing;
import de.rendavia.mticket.view.viewtype2.content.Choice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FieldTypeSubProduct extends FieldType {

    public static final String KEY_SELECTION_MODE = "selection_mode";
    public static final String KEY_SUBPRODUCT_LIST = "subproduct_list";

    /**
     * Stays null while the content has no "subproduct_list" entry, which makes getSingleChoices
     * return null.
     */
    LinkedList<BaseProduct> mSubProductList = null;

    List<Choice> mChoices;

    public FieldTypeSubProduct(LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * Any selection mode other than "single" or "multiple", or a missing one, yields
     * ViewTypeNothing.
     */
    @Override
    public ViewType createViewType(BaseLayoutField model) {
        String selectionMode = null;
        ViewType viewType;

        if (model.getContent().containsKey(KEY_SELECTION_MODE)) {
            selectionMode = (String) model.getContent().get(KEY_SELECTION_MODE);
        }
        if (selectionMode != null) {

            if (selectionMode.equals("single")) {
                viewType = new ViewTypeDialogChoiceSubProduct(mFieldView, this);
            } else if (selectionMode.equals("multiple")) {
                viewType = new ViewTypeMultipleSubProduct(mFieldView, this);
            } else {
                viewType = new ViewTypeNothing(mFieldView, this);
            }
        } else {
            viewType = new ViewTypeNothing(mFieldView, this);
        }
        return viewType;
    }

    /**
     * When the content lacks the sub-product list, the build is attempted again on each call and
     * null is returned each time; once the list exists, the choices are built once and reused.
     */
    @Override
    public List<Choice> getSingleChoices() {
        if (mSubProductList == null) {
            createSubProductList();
        }
        if (mSubProductList == null) {
            return null;
        }
        if (mChoices == null) {
            createChoices();
        }

        return mChoices;
    }

    /**
     * Each Choice uses the product id as text for its key and the ticket name as its label, so
     * product 42 named "Day" becomes key "42" with label "Day".
     */
    private void createChoices() {
        mChoices = new ArrayList<>();
        for (BaseProduct p : mSubProductList) {
            mChoices.add(new Choice(String.valueOf(p.getProductId()), p.getTicketName()));
        }
    }

    /**
     * Every value of every map in the list is treated as a product id, so [{"id":5},{"id":7}]
     * looks up products 5 and 7; products that ProductPeer cannot find are left out.
     */
    @SuppressWarnings("unchecked")
    private void createSubProductList() {
        Map<String, Object> content = getModel().getContent();
        if (content.containsKey(KEY_SUBPRODUCT_LIST)) {
            //this may be unchecked, but nothing to do about it
            ArrayList<HashMap<String, Integer>> obj = (ArrayList<HashMap<String, Integer>>) content.get(KEY_SUBPRODUCT_LIST);
            mSubProductList = new LinkedList<>();
            for (HashMap<String, Integer> m : obj) {
                for (Integer i : m.values()) {
                    BaseProduct p = ProductPeer.getProductById(mFieldView.getContext(), i);
                    if (p != null) {
                        mSubProductList.add(p);
                    }
                }
            }
        }
    }
}
