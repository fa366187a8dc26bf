/*
 * Immutable row of the order table, built once with twelve values and read back either as the bind
 * array for a database statement or through getters. The state is kept as an int, and getState
 * wraps it to give display text.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * One stored order (a row of the order database). State 1 is paid, 2 failed and 3 not yet
 * confirmed.
 */
public class OrderRecord {
	/**
	 * All values but state are kept as text exactly as given; nothing here checks or converts
	 * them.
	 */
	private final String uid;
	private final String uname;
	private final String gname;
	private final String gunion;
	private final String server;
	private final String ctype;
	private final String mark;
	private final String pmoney;
	private final String subject;
	private final String ptime;
	private final String porder;
	private final int state;

	public OrderRecord(String uid, String uname, String gname, String gunion, String server,
			String ctype, String mark, String pmoney, String subject, String ptime,
			String porder, int state) {
		this.uid = uid;
		this.uname = uname;
		this.gname = gname;
		this.gunion = gunion;
		this.server = server;
		this.ctype = ctype;
		this.mark = mark;
		this.pmoney = pmoney;
		this.subject = subject;
		this.ptime = ptime;
		this.porder = porder;
		this.state = state;
	}

	public String getOrderId() {
		return porder;
	}

	/**
	 * Same as getOrderId.
	 */
	public String getOrderNo() { return getOrderId(); }

	/**
	 * The 12 values in the column order of the order table.
	 */
	public Object[] toBindArgs() {
		// The order follows the constructor's parameters. state is boxed as an Integer and any
		// null String is passed through as null.
		return new Object[]{uid, uname, gname, gunion, server, ctype, mark, pmoney, subject,
				ptime, porder, state};
	}

	public State getState() {
		// A new State on every call; compare by getCode, not by reference.
		return new State(state);
	}

	/**
	 * The amount in yuan.
	 */
	public String getAmount() {
		return pmoney;
	}

	/**
	 * Creation time, epoch milliseconds as text.
	 */
	public String getCreateTime() {
		return ptime;
	}

	@Override
	public String toString() {
		return "OrderRecord: [" + uid + ", " + uname + ", " + gname + ", " + gunion + ", " + server + ", " + ctype + ", " + mark + ", " + pmoney + ", " + subject + ", " + ptime + ", " + porder + ", " + state + "]";
	}

	/**
	 * An order state; toString gives its display text.
	 */
	public static final class State {
		private final int code;

		State(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			// Only 1 and 2 have their own text. 3 and any other code, for example 0 or 4, show as
			// unconfirmed.
			switch (code) {
				case 1:
					return ResourceHelper.getString("m4399_rec_record_state_paid");
				case 2:
					return ResourceHelper.getString("m4399_rec_record_state_failed");
				default:
					return ResourceHelper.getString("m4399_rec_record_state_unconfirmed");
			}
		}
	}
}
