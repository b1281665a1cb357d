/*
 * An empty, uninstantiated-by-itself placeholder class with no members.
 */
package com.mivaria.operate.coupon;

public final class CouponProviderBackport {}
