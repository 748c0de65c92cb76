/*
 * Holds one scale reading as plain fields set and read through accessors, with no checks,
 * conversion or derived values; any number never set stays 0 and any String stays null. Instances
 * reach client code through ITiZhiBleGattCallbackHelper.onTiZhiDataReceived. The accessors for
 * metabolism, extracellular and intracellular fluid, bioelectrical impedance and the lock flag are
 * private, so code outside this class cannot set or read those fields, yet toString still prints
 * them.
 */
package com.ns.nsbletizhilib;

/**
 * 秤解析后的体质数据
 */
public class TiZhiData {
	/** 体重秤自定义蓝牙广播包名称 */
	private String balanceCustomerInfo;
	/** 体重秤型号 */
	private String balanceModel;
	/** 体重秤蓝牙mac地址 */
	private String balanceBleAddress;
	/** 体重秤的制造者 */
	private String balanceManufacturer;
	/** 用户体重 */
	private float userWeight;
	/** 用户身高 */
	private float userStature;
	/** 用户性别 */
	private int sex;
	/** 用户年龄 */
	private int age;
	/** 体重秤硬件序列号 */
	private String balanceHardwareNumber;
	/** 体重秤软件序列号 */
	private String balanceSoftwareNumber;
	/** 用户等级 */
	private int userLevel;
	/** 用户含水量 */
	private float userWaterContent;
	/** 用户内脏脂肪含量 */
	private float userVisceraFatContent;
	/** 用户肌肉量 */
	private float userMuscleContent;
	/** 用户骨骼含量 */
	private float userBoneContent;
	/** 用户脂肪含量 */
	private float userFatContent;
	/** 用户BMI指数 */
	private float userBMI;
	/** 用户千卡消耗热量 */
	private float userCalorie;
	/** 体重秤测温温度 */
	private float balanceTemperature;
	/** 用户基础代谢 */
	private float userMetabolism;
	/** 用户细胞外液 */
	private float userExtracellularFluid;
	/** 用户细胞内液 */
	private float userIntracellularFluid;
	/** 用户生物电阻抗 */
	private float userBioElectricity;
	/** 用户骨量 */
	private float userBoneWeight;
	/** 体重秤锁定标志 */
	private int balanceLockFlag;

	/**
	 * Returns the stored reference with no copy; it is null until setBalanceCustomerInfo is
	 * called.
	 */
	public String getBalanceCustomerInfo() {
		return balanceCustomerInfo;
	}

	public void setBalanceCustomerInfo(String balanceCustomerInfo) {
		this.balanceCustomerInfo = balanceCustomerInfo;
	}

	public String getBalanceModel() {
		return balanceModel;
	}

	public void setBalanceModel(String balanceModel) {
		this.balanceModel = balanceModel;
	}

	/**
	 * The address text is kept as given; nothing here checks its format or case.
	 */
	public String getBalanceBleAddress() {
		return balanceBleAddress;
	}

	public void setBalanceBleAddress(String balanceBleAddress) {
		this.balanceBleAddress = balanceBleAddress;
	}

	/**
	 * Weight is a raw float with no unit attached in this class; 0 means it was never set or was
	 * set to 0.
	 */
	public float getUserWeight() {
		return userWeight;
	}

	public void setUserWeight(float userWeight) {
		this.userWeight = userWeight;
	}

	public String getBalanceHardwareNumber() {
		return balanceHardwareNumber;
	}

	public void setBalanceHardwareNumber(String balanceHardwareNumber) {
		this.balanceHardwareNumber = balanceHardwareNumber;
	}

	public String getBalanceSoftwareNumber() {
		return balanceSoftwareNumber;
	}

	public void setBalanceSoftwareNumber(String balanceSoftwareNumber) {
		this.balanceSoftwareNumber = balanceSoftwareNumber;
	}

	/**
	 * userLevel is an int with no range check, so any value the caller sets, negative included, is
	 * kept.
	 */
	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}

	public float getUserWaterContent() {
		return userWaterContent;
	}

	public void setUserWaterContent(float userWaterContent) {
		this.userWaterContent = userWaterContent;
	}

	public float getUserVisceraFatContent() {
		return userVisceraFatContent;
	}

	public void setUserVisceraFatContent(float userVisceraFatContent) {
		this.userVisceraFatContent = userVisceraFatContent;
	}

	public float getUserMuscleContent() {
		return userMuscleContent;
	}

	public void setUserMuscleContent(float userMuscleContent) {
		this.userMuscleContent = userMuscleContent;
	}

	public float getUserBoneContent() {
		return userBoneContent;
	}

	public void setUserBoneContent(float userBoneContent) {
		this.userBoneContent = userBoneContent;
	}

	/**
	 * Fat content and the other body-composition floats are stored as given; nothing here derives
	 * them from userWeight or from each other.
	 */
	public float getUserFatContent() {
		return userFatContent;
	}

	public void setUserFatContent(float userFatContent) {
		this.userFatContent = userFatContent;
	}

	/**
	 * BMI is stored, not computed: changing userWeight or userStature does not update it, so
	 * callers must set all three together to keep them consistent.
	 */
	public float getUserBMI() {
		return userBMI;
	}

	public void setUserBMI(float userBMI) {
		this.userBMI = userBMI;
	}

	public float getUserCalorie() {
		return userCalorie;
	}

	public void setUserCalorie(float userCalorie) {
		this.userCalorie = userCalorie;
	}

	public float getBalanceTemperature() {
		return balanceTemperature;
	}

	/**
	 * The parameter is named userTemperature, but the value lands in balanceTemperature, the field
	 * that getBalanceTemperature returns and toString prints.
	 */
	public void setBalanceTemperature(float userTemperature) {
		this.balanceTemperature = userTemperature;
	}

	/**
	 * This getter is private, like the accessors for the fluids, impedance and lock flag below.
	 * Only code inside this class can read or write these five fields, and toString shows whatever
	 * they hold, 0 by default.
	 */
	private float getUserMetabolism() {
		return userMetabolism;
	}

	private void setUserMetabolism(float userMetabolism) {
		this.userMetabolism = userMetabolism;
	}

	private float getUserExtracellularFluid() {
		return userExtracellularFluid;
	}

	private void setUserExtracellularFluid(float userExtracellularFluid) {
		this.userExtracellularFluid = userExtracellularFluid;
	}

	private float getUserIntracellularFluid() {
		return userIntracellularFluid;
	}

	private void setUserIntracellularFluid(float userIntracellularFluid) {
		this.userIntracellularFluid = userIntracellularFluid;
	}

	private float getUserBioElectricity() {
		return userBioElectricity;
	}

	private void setUserBioElectricity(float userBioElectricity) {
		this.userBioElectricity = userBioElectricity;
	}

	/**
	 * Bone weight is a separate field from userBoneContent; setting one leaves the other
	 * unchanged.
	 */
	public float getUserBoneWeight() {
		return userBoneWeight;
	}

	public void setUserBoneWeight(float userBoneWeight) {
		this.userBoneWeight = userBoneWeight;
	}

	private int getBalanceLockFlag() {
		return balanceLockFlag;
	}

	private void setBalanceLockFlag(int balanceLockFlag) {
		this.balanceLockFlag = balanceLockFlag;
	}

	public String getBalanceManufacturer() {
		return balanceManufacturer;
	}

	public void setBalanceManufacturer(String balanceManufacturer) {
		this.balanceManufacturer = balanceManufacturer;
	}

	public float getUserStature() {
		return userStature;
	}

	public void setUserStature(float userStature) {
		this.userStature = userStature;
	}

	/**
	 * sex is an int with no mapping or range check in this class; the meaning of each value is
	 * left to the code that sets it.
	 */
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	@Override
	public String toString() {
		// Builds one line by concatenating all 25 fields in declaration order, private ones
		// included. Unset Strings print as "null" and unset numbers as 0 or 0.0, e.g. a fresh
		// instance shows balanceModel=null and userWeight=0.0.
		return "TiZhiData [balanceCustomerInfo=" + balanceCustomerInfo + ", balanceModel=" + balanceModel
				+ ", balanceBleAddress=" + balanceBleAddress + ", balanceManufacturer=" + balanceManufacturer
				+ ", userWeight=" + userWeight + ", userStature=" + userStature + ", sex=" + sex + ", age=" + age
				+ ", balanceHardwareNumber=" + balanceHardwareNumber + ", balanceSoftwareNumber="
				+ balanceSoftwareNumber + ", userLevel=" + userLevel + ", userWaterContent=" + userWaterContent
				+ ", userVisceraFatContent=" + userVisceraFatContent + ", userMuscleContent=" + userMuscleContent
				+ ", userBoneContent=" + userBoneContent + ", userFatContent=" + userFatContent + ", userBMI=" + userBMI
				+ ", userCalorie=" + userCalorie + ", balanceTemperature=" + balanceTemperature + ", userMetabolism="
				+ userMetabolism + ", userExtracellularFluid=" + userExtracellularFluid + ", userIntracellularFluid="
				+ userIntracellularFluid + ", userBioElectricity=" + userBioElectricity + ", userBoneWeight="
				+ userBoneWeight + ", balanceLockFlag=" + balanceLockFlag + "]";
	}
}
