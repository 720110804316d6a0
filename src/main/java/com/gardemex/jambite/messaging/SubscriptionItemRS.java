/*
 * Holds a user's subscription details: status, start time, time left, expiry text, plan,
 * description, amount, duration, balance and several flags. getPaymentPlan, getStartPeriod and
 * getDaysLeftString turn raw fields into display text, and each catches any exception, such as a
 * null wrapper being unboxed, and returns an empty string instead.
 */
package com.gardemex.jambite.messaging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SubscriptionItemRS {
    String status;
    /**
     * The Long, Double and Integer fields default to null rather than zero.
     */
    Long startedDate;
    Long daysLeft;
    String expirationDay;
    private String plan;
    private String description;

    Double amount;

    boolean isBan;
    private int generalDicussionNotification;
    boolean verified;
    Double balance;
    Integer duration;

    boolean subscribedToYoutube;




    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public Long getStartedDate() {
        return startedDate;
    }

    public void setStartedDate(Long startedDate) {
        this.startedDate = startedDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(Long daysLeft) {
        this.daysLeft = daysLeft;
    }

    public String getExpirationDay() {
        return expirationDay;
    }

    public void setExpirationDay(String expirationDay) {
        this.expirationDay = expirationDay;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }


    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public boolean isBan() {
        return isBan;
    }

    public void setBan(boolean ban) {
        isBan = ban;
    }

    public int getGeneralDicussionNotification() {
        return generalDicussionNotification;
    }

    public void setGeneralDicussionNotification(int generalDicussionNotification) {
        this.generalDicussionNotification = generalDicussionNotification;
    }


    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }


    public String getPlan() {
        return plan;
    }



    public boolean isSubscribedToYoutube() {
        return subscribedToYoutube;
    }

    public void setSubscribedToYoutube(boolean subscribedToYoutube) {
        this.subscribedToYoutube = subscribedToYoutube;
    }


    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }


    public String getPaymentPlan(){
        try{
            // Example: plan "Month", amount 1500.0 and duration 3 give "Month plan , @ N1500 for 3
            // Months"; duration 1 drops the s. For "Promo" in any case, the description replaces
            // the plan name and no duration part is added. A null amount, or a null duration on a
            // non-Promo plan, makes this return "".
            if(plan!=null && !plan.isEmpty()){
                return (plan.equalsIgnoreCase("Promo")?description:plan + " plan") + " , @ N" + amount.intValue()
                + (plan.equalsIgnoreCase("Promo")?"": (" for " + duration + " " + plan + (duration.intValue() > 1?"s":"")));}

        } catch (Exception e){

        }
        return "";
    }

    public String getStartPeriod(){

        String s = "";
        try{
            // The pattern gives a two-digit day, a short month name, a comma and a four-digit year
            // in the default locale and time zone; startedDate is read as epoch milliseconds, and
            // null leaves "".
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy");
            s = sdf.format(new Date(startedDate));
        }catch (Exception e){

        }
        return s;
    }

    public String getDaysLeftString(){

        String s = "";
        try{
            // Dividing by 3600 then 24000 divides by 86,400,000, the milliseconds in a day, so
            // daysLeft is read as milliseconds and truncated: 259,200,000 gives "3", and under one
            // day gives "0".
            s = Long.toString(daysLeft / 3600/ 24000);
        }catch (Exception e){

        }
        return s;
    }

}
