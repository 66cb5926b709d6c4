package com.evralix.drone;

/**
 * The Z4B RC's battery, as it reports it.
 */
public class BatteryInfo_Z4B {

    private short temp;
    private int totalVoltage;
    private int power;
    private int battery_capacity_left;
    private int battery_capacity_all;
    private int inflationNumber;
    private int battery_capacity_set;
    private int batteris_One;
    private int batteris_two;
    private int batteris_three;
    private int batteris_four;
    private int batteris_five;
    private int batteris_six;
    private int currentElectricity;

    public short getTemp() { return temp; }
    public void setTemp(short temp) { this.temp = temp; }
    public int getTotalVoltage() { return totalVoltage; }
    public void setTotalVoltage(int totalVoltage) { this.totalVoltage = totalVoltage; }
    public int getPower() { return power; }
    public void setPower(int power) { this.power = power; }
    public int getBattery_capacity_left() { return battery_capacity_left; }
    public void setBattery_capacity_left(int battery_capacity_left) { this.battery_capacity_left = battery_capacity_left; }
    public int getBattery_capacity_all() { return battery_capacity_all; }
    public void setBattery_capacity_all(int battery_capacity_all) { this.battery_capacity_all = battery_capacity_all; }
    public int getInflationNumber() { return inflationNumber; }
    public void setInflationNumber(int inflationNumber) { this.inflationNumber = inflationNumber; }
    public int getBattery_capacity_set() { return battery_capacity_set; }
    public void setBattery_capacity_set(int battery_capacity_set) { this.battery_capacity_set = battery_capacity_set; }
    public int getBatteris_One() { return batteris_One; }
    public void setBatteris_One(int batteris_One) { this.batteris_One = batteris_One; }
    public int getBatteris_two() { return batteris_two; }
    public void setBatteris_two(int batteris_two) { this.batteris_two = batteris_two; }
    public int getBatteris_three() { return batteris_three; }
    public void setBatteris_three(int batteris_three) { this.batteris_three = batteris_three; }
    public int getBatteris_four() { return batteris_four; }
    public void setBatteris_four(int batteris_four) { this.batteris_four = batteris_four; }
    public int getBatteris_five() { return batteris_five; }
    public void setBatteris_five(int batteris_five) { this.batteris_five = batteris_five; }
    public int getBatteris_six() { return batteris_six; }
    public void setBatteris_six(int batteris_six) { this.batteris_six = batteris_six; }
    public int getCurrentElectricity() { return currentElectricity; }
    public void setCurrentElectricity(int currentElectricity) { this.currentElectricity = currentElectricity; }
}
