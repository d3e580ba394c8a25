package com.smart.android.smartcus.fragment;

/**
 * 付款单 opened from a consultant's payments or the sales list: the same App_PayBill record as
 * CusPayBillFragment shows, which already names the payee by its payType.
 */
public class ClientPayBillFragment extends CusPayBillFragment {
}
