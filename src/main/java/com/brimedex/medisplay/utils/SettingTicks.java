/*
 * Holds one setting's labels, the numeric ticks that go with them, and the selected index. The
 * constructor finds the index of the current value among the labels. setNewCurrentValueWithIndex
 * keeps the index and current value in step.
 */
package com.brimedex.medisplay.utils;

public class SettingTicks {

	private int mSettingId;
	private String mSettingKey;
	private String mSettingName;
	private String mCurrentValue;
	private int mSelectedValIndex;
	private String[] mAvailableValues;
	private float[] mRealTicks;

	public SettingTicks(int settingId, String key, String settingName,
			String currentValue, String[] avLabels, float[] avTicks) {

		mSettingId = settingId;
		mSettingKey = key;
		mSettingName = settingName;
		mCurrentValue = currentValue;
		mRealTicks = avTicks;
		mAvailableValues = avLabels;
		// Has to follow the mAvailableValues assignment above, because the search reads that
		// array.
		mSelectedValIndex = getIndexOfValue(currentValue);

	}

	/**
	 * Only the labels change. The index and current value stay as they were until
	 * setNewCurrentValueWithIndex runs.
	 */
	public void changeLabelsAndValues(String[] newLabels) {
		mAvailableValues = newLabels;
	}

	public int getSettingId() {
		return mSettingId;
	}

	public int getSelectedValueIndex() {
		return mSelectedValIndex;
	}

	public String getSettingKey() {
		return mSettingKey;
	}

	public String getSettingName() {
		return mSettingName;
	}

	public void setNewCurrentValueWithIndex(int index) {
		mSelectedValIndex = index;
		mCurrentValue = mAvailableValues[mSelectedValIndex];
	}

	/**
	 * A linear equals search in which a duplicate label yields its first position. With no match
	 * it returns 0: labels {"Low","High"} and "Mid" give index 0 while mCurrentValue stays "Mid".
	 */
	private int getIndexOfValue(String currentValue) {
		for (int itemNum = 0; itemNum < mAvailableValues.length; itemNum++) {
			if (mAvailableValues[itemNum].equals(currentValue)) {
				return itemNum;
			}
		}
		return 0;
	}

	public String getCurrentValue() {
		return mCurrentValue;
	}

	public float getRealTickByIndex(int index) {
		return mRealTicks[index];
	}

	/**
	 * Returns the stored array itself, so changes made through it show up here.
	 */
	public float[] getrealTicks() {
		return mRealTicks;
	}

	public String[] getAvailableValues() {
		return mAvailableValues;
	}

	public String getAvailableValue(int index) {
		return mAvailableValues[index];
	}
}
