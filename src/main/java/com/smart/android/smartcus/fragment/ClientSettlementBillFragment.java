package com.smart.android.smartcus.fragment;

/**
 * 结算单 opened from a consultant's order or from the 客户结算 list: CusSettlementBillFragment
 * showing the service centre's side of the settlement (isCus).
 */
public class ClientSettlementBillFragment extends CusSettlementBillFragment {

    public void setArgs(int settleId) {
        setArgs(settleId, true);
    }
}
