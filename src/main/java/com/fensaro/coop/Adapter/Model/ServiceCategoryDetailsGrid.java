package com.fensaro.coop.Adapter.Model;

/**
 * One entry of a service category's grid on the recharge page; RechargePageViewHolder binds it.
 */
public class ServiceCategoryDetailsGrid {
}
