// Part of the stand-in for the app's REST server: the wallet and payments state (banks, mobile networks,
// explanation plans, course campaigns, recorded payments and subscriptions), loaded from payments.json.
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.BankItemRS;
import com.gardemex.jambite.messaging.MobileNetworkItemRS;

import java.util.ArrayList;
import java.util.List;

public class Payments {
    /** An explanations plan; days is how long it gives access. */
    public static class Plan {
        public int id;
        public String name;
        public String description;
        public int rate;
        public String endDate;
        public int days;

        /** The length in the unit the name gives (Day, Week, Month, Year): a 14-day Week plan is 2 weeks. */
        int duration() {
            int unit = name.equals("Week") ? 7 : name.equals("Month") ? 30 : name.equals("Year") ? 365 : 1;
            return Math.max(1, days / unit);
        }
    }

    /** A course campaign with the course it enrols in. */
    public static class Campaign {
        public int id;
        public String title;
        public String description;
        public String imageUrl;
        public int rate;
        public Course course;
    }

    public static class Course {
        public int id;
        public String title;
    }

    /**
     * A bank-transfer or recharge-card payment as the user reported it. It stays pending: the server never
     * confirms one on its own (only test code calls confirm).
     */
    public static class Payment {
        public long id;
        public long account;
        /** "wallet", "explanation", "course", "campaign" or "quiz". */
        public String item;
        public long itemId;
        /** "bank" or "recharge". */
        public String method;
        public long paymentType;
        public int amount;
        public String reference;
        public Integer bank;
        public String pins;
        public String networks;
        public long date;
        public boolean confirmed;
    }

    /** Something an account has paid for: an explanations plan, a campaign's course or a quiz. */
    public static class Subscription {
        public long account;
        /** "explanation", "campaign" or "quiz"; end is 0 for what does not run out. */
        public String item;
        public long itemId;
        public String plan;
        public String description;
        public int amount;
        public long start;
        public long end;
    }

    public List<BankItemRS> banks;
    public List<MobileNetworkItemRS> networks;
    public List<Plan> plans;
    public List<Campaign> campaigns;
    public final List<Payment> payments = new ArrayList<>();
    public final List<Subscription> subscriptions = new ArrayList<>();
    private long nextId = 1;

    Payment record(ServerStore.Account a, String item, long itemId, String method, long paymentType, int amount) {
        Payment p = new Payment();
        p.id = nextId++;
        p.account = a.id;
        p.item = item;
        p.itemId = itemId;
        p.method = method;
        p.paymentType = paymentType;
        p.amount = amount;
        p.date = System.currentTimeMillis();
        payments.add(p);
        return p;
    }

    /** The pending payments of an account for an item. */
    public List<Payment> pending(long account, String item) {
        List<Payment> out = new ArrayList<>();
        for (Payment p : payments) {
            if (p.account == account && p.item.equals(item) && !p.confirmed) {
                out.add(p);
            }
        }
        return out;
    }

    /** What the bank or the airtime check would do once the money arrives: the account gets what it paid for. */
    public void confirm(ServerStore store, Payment p) {
        p.confirmed = true;
        ServerStore.Account a = store.account(p.account);
        if (p.item.equals("wallet")) {
            a.walletBalance += p.amount;
        } else if (p.item.equals("explanation")) {
            subscribe(a, plan((int) p.itemId), p.amount);
        } else if (p.item.equals("campaign")) {
            enrol(a, campaign((int) p.itemId), p.amount);
        } else if (p.item.equals("quiz")) {
            add(a, "quiz", p.itemId, "Quiz", "Quiz " + p.itemId, p.amount);
        }
    }

    Subscription subscribe(ServerStore.Account a, Plan plan, int amount) {
        Subscription s = add(a, "explanation", plan.id, plan.name, plan.description, amount);
        s.end = s.start + plan.days * 86400000L;
        return s;
    }

    Subscription enrol(ServerStore.Account a, Campaign c, int amount) {
        return add(a, "campaign", c.id, "Course", c.course.title, amount);
    }

    private Subscription add(ServerStore.Account a, String item, long itemId, String plan, String description, int amount) {
        Subscription s = new Subscription();
        s.account = a.id;
        s.item = item;
        s.itemId = itemId;
        s.plan = plan;
        s.description = description;
        s.amount = amount;
        s.start = System.currentTimeMillis();
        subscriptions.add(s);
        return s;
    }

    /** Whether the account has an explanations plan that has not run out (for the explanations endpoints). */
    public boolean explanationsActive(long account) {
        for (Subscription s : subscriptions) {
            if (s.account == account && s.item.equals("explanation") && s.end > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    public boolean enrolled(long account, long campaign) {
        for (Subscription s : subscriptions) {
            if (s.account == account && s.item.equals("campaign") && s.itemId == campaign) {
                return true;
            }
        }
        return false;
    }

    Plan plan(int id) {
        for (Plan p : plans) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    Campaign campaign(int id) {
        for (Campaign c : campaigns) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    boolean hasBank(String id) {
        for (BankItemRS b : banks) {
            if (String.valueOf(b.getId()).equals(id)) {
                return true;
            }
        }
        return false;
    }
}
