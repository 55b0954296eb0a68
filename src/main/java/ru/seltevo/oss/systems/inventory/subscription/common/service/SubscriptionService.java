/*
 * Declares the JAX-WS web service contract for reading and changing subscription types, the modes
 * of each type and single subscriptions, and every operation can throw BGException. Type lists and
 * the mode list take a time or date to pick the entries that apply then.
 * subscriptionTypeListAvailable also takes a contract, its current subscriptions and two flags.
 */
package ru.seltevo.oss.systems.inventory.subscription.common.service;

import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.Subscription;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionMode;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionType;

@WebService
public interface SubscriptionService
{
    SubscriptionType subscriptionTypeGet(int subscriptionTypeId) throws BGException;
    List<SubscriptionType> subscriptionTypeList(Date time) throws BGException;
    List<SubscriptionType> subscriptionTypeListAvailable(int contractId, Date time, List<Subscription> subscriptionList, boolean history, boolean all) throws BGException;
    void subscriptionTypeDelete(int subscriptionTypeId) throws BGException;
    void subscriptionTypeUpdate(SubscriptionType subscriptionType) throws BGException;

    List<SubscriptionMode> subscriptionModeList(int subscriptionTypeId, Date date) throws BGException;
    SubscriptionMode subscriptionModeGet(int subscriptionModeId) throws BGException;
    /**
     * Unlike the type and subscription updates of this interface, which return void, saving a mode
     * returns an int.
     */
    int subscriptionModeUpdate(SubscriptionMode subscriptionMode) throws BGException;

    Subscription subscriptionGet(int subscriptionId) throws BGException;
    void subscriptionUpdate(Subscription subscription, boolean checkHistory) throws BGException;
}
