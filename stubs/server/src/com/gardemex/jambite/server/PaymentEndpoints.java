// Part of the stand-in for the app's REST server: the wallet, payment and subscription endpoints.
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.SubscriptionHistory;
import com.gardemex.jambite.messaging.CourseCampaignRS;
import com.gardemex.jambite.messaging.CourseCampaignWrapper;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.PaymentPlanRS;

import java.util.ArrayList;
import java.util.List;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.errors;
import static com.gardemex.jambite.server.ServerStore.message;
import static com.gardemex.jambite.server.ServerStore.number;

final class PaymentEndpoints {
    private PaymentEndpoints() {
    }

    static void register(JambiteServer server) {
        Payments payments = server.store.payments;

        server.on("GET", "/subscription/getBanks", call -> payments.banks);
        server.on("GET", "/subscription/getMobileNetworks", call -> payments.networks);

        server.on("GET", "/subscription/activeplans", call -> {
            List<PaymentPlanRS> out = new ArrayList<>();
            for (Payments.Plan p : payments.plans) {
                out.add(dto(PaymentPlanRS.class, "id", p.id, "name", p.name, "description", p.description,
                        "rate", p.rate, "endDate", p.endDate));
            }
            return out;
        });

        // Wallet top-ups by bank transfer, recharge card or (never paid here) card.
        server.on("POST", "/subscription/addMoneyToAccount", call -> record(payments, call, "wallet", 0));

        // An explanations plan paid from the wallet; status 0 when the wallet is short.
        server.on("POST", "/subscription/explanation_subscribe", call -> {
            Payments.Plan plan = payments.plan(number(call.param("plan")));
            if (plan == null) {
                return errors("No such plan");
            }
            if (call.user.walletBalance < plan.rate) {
                return dto(MessageRS.class, "success", false, "status", 0, "message", "Your wallet balance is too low");
            }
            call.user.walletBalance -= plan.rate;
            payments.subscribe(call.user, plan, plan.rate);
            return dto(MessageRS.class, "success", true, "status", 1, "message", "Subscribed to " + plan.name);
        });

        server.on("GET", "/subscription/history", call -> {
            List<SubscriptionHistory> out = new ArrayList<>();
            for (Payments.Subscription s : payments.subscriptions) {
                if (s.account == call.user.id) {
                    boolean active = s.end == 0 || s.end > System.currentTimeMillis();
                    int duration = s.item.equals("explanation") ? payments.plan((int) s.itemId).duration() : 1;
                    out.add(history(s.plan, s.description, s.amount, active ? "Active" : "Expired", s.start, duration));
                }
            }
            for (Payments.Payment p : payments.payments) {
                if (p.account == call.user.id && !p.confirmed && !p.item.equals("wallet")) {
                    Payments.Campaign c = p.item.equals("campaign") ? payments.campaign((int) p.itemId) : null;
                    String kind = p.item.equals("quiz") ? "Quiz" : "Course";
                    out.add(history(kind, c != null ? c.course.title : kind + " " + p.itemId, p.amount, "Pending", p.date, 1));
                }
            }
            return out;
        });

        // A campaign by its title, with the user's wallet balance; status 2 enrolled, 1 payment pending, 0 not paid.
        server.on("GET", "/jambiteCourse/campaign", call -> {
            for (Payments.Campaign c : payments.campaigns) {
                if (c.title.equals(call.param("title"))) {
                    int status = payments.enrolled(call.user.id, c.id) ? 2
                            : payments.pending(call.user.id, "campaign").stream().anyMatch(p -> p.itemId == c.id) ? 1 : 0;
                    return dto(CourseCampaignWrapper.class, "status", status, "campaign", dto(CourseCampaignRS.class,
                            "id", c.id, "title", c.title, "description", c.description, "imageUrl", c.imageUrl,
                            "rate", c.rate, "balance", (int) call.user.walletBalance));
                }
            }
            throw new JambiteServer.Failure(404, "No such campaign");
        });

        server.on("POST", "/subscription/coursecampaignsubscribe", call -> {
            Payments.Campaign c = payments.campaign(number(call.param("campaign")));
            if (c == null) {
                return errors("No such campaign");
            }
            if (call.user.walletBalance < c.rate) {
                return dto(MessageRS.class, "success", false, "status", 0, "message", "Your wallet balance is too low");
            }
            call.user.walletBalance -= c.rate;
            payments.enrol(call.user, c, c.rate);
            return dto(MessageRS.class, "success", true, "status", 1, "message", "Enrolled in " + c.course.title);
        });

        server.on("POST", "/subscription/payForCourseCampaign", call -> {
            Payments.Campaign c = payments.campaign(number(call.param("campaign_id")));
            return c == null ? errors("No such campaign") : record(payments, call, "campaign", c.id);
        });

        // The bank and recharge-card forms of coursesubscribe; the wallet forms belong to the courses area.
        server.onWith("transactionNumber", "POST", "/subscription/coursesubscribe", call -> {
            int course = number(call.param("course"));
            return course <= 0 ? errors("No such course") : record(payments, call, "course", course);
        });
    }

    /** Records a bank-transfer or recharge-card payment as pending; a card reference cannot be verified. */
    static MessageRS record(Payments payments, JambiteServer.Call call, String item, long itemId) {
        long type = number(call.param("paymentType"));
        if (call.param("airtmes") != null) {
            int sum = 0;
            for (String amount : call.param("amount").split(",")) {
                sum += Integer.parseInt(amount.trim());
            }
            Payments.Payment p = payments.record(call.user, item, itemId, "recharge", type, sum);
            p.pins = call.param("airtmes");
            p.networks = call.param("network");
            return message(true, "Your recharge cards have been recorded; the payment is confirmed once they are checked");
        }
        if (call.param("bank") != null) {
            if (!payments.hasBank(call.param("bank"))) {
                return errors("Please select a bank");
            }
            Payments.Payment p = payments.record(call.user, item, itemId, "bank", type, number(call.param("total")));
            p.bank = Integer.valueOf(call.param("bank"));
            p.reference = call.param("transactionNumber");
            return message(true, "Your bank payment has been recorded; it is confirmed once the money arrives");
        }
        return errors("The card payment could not be verified");
    }

    private static SubscriptionHistory history(String plan, String description, int amount, String status, long start,
                                               int duration) {
        return dto(SubscriptionHistory.class, "plan", plan, "description", description, "amount", (double) amount,
                "duration", duration, "status", status, "startDate", start);
    }
}
