/*
 * Holds an immutable currency name and rate, both fixed at construction; MainFragment multiplies
 * an order's count by the rate and appends the name to show the amount.
 */
package cn.m4399.recharge.model;

/**
 * The game currency: its name and how many units one yuan buys.
 */
public class PriceRate {
	private final String currencyName;
	/**
	 * Not checked here, so a zero rate shows every amount as 0.
	 */
	private final int rate;

	public PriceRate(String currencyName, int rate) {
		this.currencyName = currencyName;
		this.rate = rate;
	}

	/**
	 * Units of game currency per yuan.
	 */
	public int getRate() {
		return rate;
	}

	/**
	 * The currency name, written after an amount (count * rate + currency name).
	 */
	public String getCurrencyName() {
		return currencyName;
	}

	@Override
	public String toString() {
		return "PriceRate: [" + currencyName + ", " + rate + "]";
	}
}
