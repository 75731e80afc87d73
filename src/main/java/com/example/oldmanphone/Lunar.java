package com.example.oldmanphone;

import com.nlf.calendar.Solar;

import java.util.Calendar;

//农历日期，换算交给 cn.6tail:lunar
public class Lunar {

	private final com.nlf.calendar.Lunar lunar;

	/**
	 * The date is read here, so later changes to the same Calendar leave this lunar date as it was.
	 */
	public Lunar(Calendar cal) {
		lunar = Solar.fromYmd(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)).getLunar();
	}

	//年的干支，如 丙午
	public String cyclical() {
		return lunar.getYearInGanZhi();
	}

	//农历月日，如 冬月初九
	@Override
	public String toString() {
		return lunar.getMonthInChinese() + "月" + lunar.getDayInChinese();
	}
}
