/*
 * Null-tolerant list helpers: emptiness checks, including one over layout blocks and their fields,
 * and copies of possibly null lists into new ArrayLists.
 */
package de.rendavia.mticket.common;

import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    public static boolean isListEmpty(List<?> list){
        boolean isEmpty = false;

        if( list == null || list.size() <= 0){
            isEmpty = true;
        }

        return isEmpty;
    }

    /**
     * Returns true when the list is null, when it is empty (0 >= 0), or when every block's field
     * list is null or empty. With 3 blocks of which 2 are empty, 2 >= 3 is false. A null block
     * element throws on getFields.
     */
    public static boolean isLayoutBlockListEmpty(List<BaseLayoutBlock> baseLayoutBlockList){
        int count_total = 0;
        int count_empty = 0;

        if (baseLayoutBlockList == null) {
            return true;
        }

        for (BaseLayoutBlock b : baseLayoutBlockList) {
            count_total++;
            if (isListEmpty(b.getFields())){
                count_empty++;
            }
        }

        boolean result;
        if(count_empty  >= count_total){
            result = true;
        }else{
            result = false;
        }

        return result;

    }


    /**
     * Each copy helper returns a new ArrayList, which is empty for a null input. It holds the same
     * element references, so adding to or removing from the copy leaves the source list unchanged.
     */
    public static ArrayList<BaseLayoutBlock> getBaseLayoutBlockListAsArrayList(List<BaseLayoutBlock> list) {
        ArrayList<BaseLayoutBlock> result;

        result = new ArrayList<BaseLayoutBlock>();

        if (list != null) {
            result.addAll(list);
        }

        return result;
    }


    public static ArrayList<ValidationError> getValidationErrorListAsArrayList(List<ValidationError> list) {
        ArrayList<ValidationError> arrList;
        arrList = new ArrayList<ValidationError>();
        if (list != null) {
            arrList.addAll(list);
        }
        return arrList;
    }

    public static ArrayList<Payment> getPaymentListAsArrayList(List<Payment> list) {
        ArrayList<Payment> arrList;
        arrList = new ArrayList<Payment>();
        if (list != null) {
            arrList.addAll(list);
        }
        return arrList;
    }


}
