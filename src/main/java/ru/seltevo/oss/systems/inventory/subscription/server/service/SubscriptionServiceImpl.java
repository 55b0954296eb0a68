/*
 * Web-service endpoint that manages subscription types, their modes and contract subscriptions
 * through three DAOs. Reads go straight to the DAOs. Type and mode changes are validated, saved
 * through getAndUpdate or getAndDelete, and announced with a Modified event passed to
 * publishAfterCommit. A new subscription is checked step by step: type, mode and its dates,
 * contract, then availability through subscriptionTypeListAvailable and isFit. It is then offered
 * to BeforeSubscribeEvent listeners, which can veto it or replace it before it is stored.
 */
package ru.seltevo.oss.systems.inventory.subscription.server.service;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.contract.bean.PersonalTariffManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.Subscription;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionMode;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionType;
import ru.seltevo.oss.systems.inventory.subscription.common.event.BeforeSubscribeEvent;
import ru.seltevo.oss.systems.inventory.subscription.common.event.SubscriptionModeModifiedEvent;
import ru.seltevo.oss.systems.inventory.subscription.common.event.SubscriptionTypeListAvailableEvent;
import ru.seltevo.oss.systems.inventory.subscription.common.event.SubscriptionTypeModifiedEvent;
import ru.seltevo.oss.systems.inventory.subscription.common.service.SubscriptionService;
import ru.seltevo.oss.systems.inventory.subscription.server.bean.SubscriptionDao;
import ru.seltevo.oss.systems.inventory.subscription.server.bean.SubscriptionModeDao;
import ru.seltevo.oss.systems.inventory.subscription.server.bean.SubscriptionTypeDao;

/**
 * Сервис подписок: типы подписок (общие для всех модулей, таблица опций тарифа), режимы подписки
 * и подписки договоров модуля.
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.subscription.common.service.SubscriptionService")
public class SubscriptionServiceImpl
    extends AbstractService
    implements SubscriptionService
{
    /**
     * Created once in init and shared by every call on this instance; each DAO keeps the
     * connection that getConnection() returned at that moment.
     */
    private SubscriptionTypeDao subscriptionTypeDao;
    private SubscriptionModeDao subscriptionModeDao;
    private SubscriptionDao subscriptionDao;

    /**
     * Reads moduleId, userId and getConnection() inherited from AbstractService. Every method
     * below uses the DAOs created here, so none of them works before init has run.
     */
    @PostConstruct
    protected void init()
    {
        // типы подписок хранятся в общей таблице без кода модуля
        subscriptionTypeDao = new SubscriptionTypeDao( getConnection(), 0 );
        // Modes and subscriptions are per module, unlike types; subscriptionDao also receives
        // userId.
        subscriptionModeDao = new SubscriptionModeDao( getConnection(), moduleId );
        subscriptionDao = new SubscriptionDao( getConnection(), moduleId, userId );
    }

    @Override
    public SubscriptionType subscriptionTypeGet( int subscriptionTypeId )
        throws BGException
    {
        return subscriptionTypeDao.get( subscriptionTypeId );
    }

    @Override
    public List<SubscriptionType> subscriptionTypeList( Date time )
        throws BGException
    {
        // A null time lists every type; any other time uses the DAO's time-filtered list.
        if( time == null )
        {
            return subscriptionTypeDao.list();
        }
        return subscriptionTypeDao.list( time );
    }

    /**
     * Computes the types a contract may subscribe to at a given time. It drops types already in
     * the subscription list, flags each remaining type with isFit, and lets
     * SubscriptionTypeListAvailableEvent listeners supply the final list. It then returns either
     * every entry (all) or only the enabled ones. history matters only when the subscription list
     * is loaded here.
     */
    @Override
    public List<SubscriptionType> subscriptionTypeListAvailable( int contractId, Date time, List<Subscription> subscriptionList, boolean history, boolean all )
        throws BGException
    {
        // Contract ids of zero or below are rejected before any database access.
        if( contractId <= 0 )
        {
            throw new BGIllegalArgumentException();
        }
        // A missing time means now. The same instant is then used for the subscription, type and
        // tariff lookups.
        if( time == null )
        {
            time = new Date();
        }
        // клиент веб-сервиса не может передать null: пустой список тоже означает "взять из базы"
        if( subscriptionList == null || subscriptionList.isEmpty() )
        {
            subscriptionList = subscriptionDao.list( contractId, time, history, true );
        }

        // The contract is needed for its group mask in isFit and is also passed to the event.
        Contract contract = new ContractManager( getConnection() ).getContractById( contractId );
        if( contract == null )
        {
            throw new BGMessageException( "Договор с ID " + contractId + " не найден!" );
        }

        // Only types valid at this time are considered.
        List<SubscriptionType> fullList = subscriptionTypeDao.list( time );

        // типы, на которые договор уже подписан, не предлагаются
        Set<Integer> currentTypeIds = new HashSet<Integer>();
        for( Subscription subscription : subscriptionList )
        {
            currentTypeIds.add( subscription.getTypeId() );
        }

        // Collects the tariff plan ids of the contract's tariffs at this time, then adds the ids
        // from getParentTreeTariffIds. The set drops duplicates, and isFit only tests membership
        // in it.
        Set<Integer> tariffIds = new HashSet<Integer>();
        for( ContractTariff contractTariff : new ContractTariffManager( getConnection() ).getContractTariffList( contractId, time ) )
        {
            tariffIds.add( contractTariff.getTariffPlanId() );
        }
        tariffIds.addAll( new PersonalTariffManager( getConnection() ).getParentTreeTariffIds( contractId, time ) );

        List<SubscriptionType> typeList = new ArrayList<SubscriptionType>();
        for( SubscriptionType type : fullList )
        {
            if( currentTypeIds.contains( type.getId() ) )
            {
                continue;
            }
            typeList.add( type );
            // enable is set on the DAO's own objects, so the flag travels with each entry through
            // the event and into the result.
            type.setEnable( isFit( type, contract, tariffIds, currentTypeIds ) );
        }

        // !all is passed so listeners know whether only available types are wanted. The list from
        // getTariffOptionList then replaces typeList, so whatever listeners return decides the
        // answer.
        SubscriptionTypeListAvailableEvent event = EventProcessor.getInstance().request(
            new SubscriptionTypeListAvailableEvent( contractId, userId, time, contract, tariffIds, subscriptionList, !all, typeList ) );
        typeList = event.getTariffOptionList();

        // With all set, disabled types stay in the answer with enable false.
        if( all )
        {
            return typeList;
        }

        // Otherwise only enabled entries are copied out; for example, from three types flagged
        // true, false, true, two are returned.
        List<SubscriptionType> result = new ArrayList<SubscriptionType>();
        for( SubscriptionType type : typeList )
        {
            if( type.isEnable() )
            {
                result.add( type );
            }
        }
        return result;
    }

    /**
     * Тип доступен договору: пустой набор тарифов - на любом тарифе, иначе хотя бы один тариф
     * договора; маска групп 0 - любым группам, иначе хотя бы одна общая группа; все зависимости
     * подписаны и ни один несовместимый тип не подписан.
     */
    private static boolean isFit( SubscriptionType type, Contract contract, Set<Integer> tariffIds, Set<Integer> currentTypeIds )
    {
        Set<Integer> typeTariffIds = type.getTariffIdSet();
        // A null or empty tariff set skips this test; the loop stops at the first tariff the
        // contract has.
        if( typeTariffIds != null && typeTariffIds.size() > 0 )
        {
            boolean found = false;
            for( Integer id : typeTariffIds )
            {
                if( tariffIds.contains( id ) )
                {
                    found = true;
                    break;
                }
            }
            if( !found )
            {
                return false;
            }
        }
        // A zero type mask skips the test. Otherwise, for example, type mask 8 with contract
        // groups 9 gives 8 and passes, while contract groups 6 gives 0 and refuses.
        if( type.getContractGroups() != 0 && (contract.getGroups() & type.getContractGroups()) == 0 )
        {
            return false;
        }
        // containsAll needs every dependency among the subscribed types; an empty set always
        // passes.
        if( type.getDepends() != null && !currentTypeIds.containsAll( type.getDepends() ) )
        {
            return false;
        }
        // A single subscribed incompatible type is enough to refuse.
        if( type.getIncompatible() != null )
        {
            for( Integer id : type.getIncompatible() )
            {
                if( currentTypeIds.contains( id ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void subscriptionTypeDelete( int subscriptionTypeId )
        throws BGException
    {
        // A type that still has modes cannot be deleted. The mode lookup is made with a null date.
        if( subscriptionModeDao.list( subscriptionTypeId, null ).size() > 0 )
        {
            throw new BGMessageException( "Удаление невозможно, у типа подписки есть режимы." );
        }
        SubscriptionType old = subscriptionTypeDao.getAndDelete( subscriptionTypeId );
        // Only a type that existed produces an event, carrying the old type and null as the new
        // one.
        if( old != null )
        {
            context.publishAfterCommit( new SubscriptionTypeModifiedEvent( moduleId, userId, old, null ) );
        }
    }

    @Override
    public void subscriptionTypeUpdate( SubscriptionType subscriptionType )
        throws BGException
    {
        // A null type or a blank title is refused before anything is saved.
        if( subscriptionType == null || Utils.isBlankString( subscriptionType.getTitle() ) )
        {
            throw new BGIllegalArgumentException();
        }
        // getAndUpdate returns the type as it was before saving, and both versions go into the
        // event.
        SubscriptionType old = subscriptionTypeDao.getAndUpdate( subscriptionType );
        context.publishAfterCommit( new SubscriptionTypeModifiedEvent( moduleId, userId, old, subscriptionType ) );
    }

    @Override
    public List<SubscriptionMode> subscriptionModeList( int subscriptionTypeId, Date date )
        throws BGException
    {
        return subscriptionModeDao.list( subscriptionTypeId, date );
    }

    @Override
    public SubscriptionMode subscriptionModeGet( int subscriptionModeId )
        throws BGException
    {
        return subscriptionModeDao.get( subscriptionModeId );
    }

    @Override
    public int subscriptionModeUpdate( SubscriptionMode subscriptionMode )
        throws BGException
    {
        if( subscriptionMode == null || Utils.isBlankString( subscriptionMode.getTitle() ) )
        {
            throw new BGIllegalArgumentException();
        }
        // The mode must point to an existing type; otherwise the message names the missing type
        // id.
        if( subscriptionTypeDao.get( subscriptionMode.getTypeId() ) == null )
        {
            throw new BGMessageException( "Не найден тип подписки с ID " + subscriptionMode.getTypeId() + "." );
        }
        SubscriptionMode old = subscriptionModeDao.getAndUpdate( subscriptionMode );
        context.publishAfterCommit( new SubscriptionModeModifiedEvent( moduleId, userId, old, subscriptionMode ) );
        // Returns the id read from the object after getAndUpdate, so an id the DAO sets on the
        // object is the one the caller receives.
        return subscriptionMode.getId();
    }

    @Override
    public Subscription subscriptionGet( int subscriptionId )
        throws BGException
    {
        return subscriptionDao.get( subscriptionId );
    }

    @Override
    public void subscriptionUpdate( Subscription subscription, boolean checkHistory )
        throws BGException
    {
        // A null subscription is refused outright.
        if( subscription == null )
        {
            throw new BGIllegalArgumentException();
        }
        // A positive id means an existing subscription. It skips every check below and goes
        // straight to the DAO with checkHistory.
        if( subscription.getId() > 0 )
        {
            // закрытие (timeTo задан) или восстановление (timeTo пуст) подписки
            subscriptionDao.update( subscription, checkHistory );
            return;
        }

        // A new subscription needs a contract id and a type id above zero.
        if( subscription.getContractId() <= 0 || subscription.getTypeId() <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        // One instant, taken once, serves the mode date check, the availability lookup and the
        // timestamps, so they cannot disagree.
        Date now = new Date( TimeUtils.rountToSeconds( System.currentTimeMillis() ) );

        SubscriptionType type = subscriptionTypeDao.get( subscription.getTypeId() );
        if( type == null )
        {
            throw new BGMessageException( "Не найден тип подписки с ID " + subscription.getTypeId() + "." );
        }
        SubscriptionMode mode = subscriptionModeDao.get( subscription.getSubscribeMode() );
        // A mode belonging to another type counts as not found; for example, mode 4 of type 2 is
        // refused for a subscription to type 3.
        if( mode == null || mode.getTypeId() != type.getId() )
        {
            throw new BGMessageException( "Не найден режим подписки с ID " + subscription.getSubscribeMode() + " для типа подписки." );
        }
        // The mode must be valid at the current moment, judged by TimeUtils.dateInRange over its
        // dateFrom..dateTo.
        if( !TimeUtils.dateInRange( now, mode.getDateFrom(), mode.getDateTo() ) )
        {
            throw new BGMessageException( "Подписка в данном режиме запрещена!" );
        }

        Contract contract = new ContractManager( getConnection() ).getContractById( subscription.getContractId() );
        if( contract == null )
        {
            throw new BGMessageException( "Договор с ID " + subscription.getContractId() + " не найден!" );
        }

        // подписка на тип, который уже подписан на это время, или несовместима с подписанными, не допускается
        List<SubscriptionType> available = subscriptionTypeListAvailable( subscription.getContractId(), now, null, false, false );
        // Passing null makes subscriptionTypeListAvailable load the current subscriptions itself,
        // with history false. all false keeps only enabled types, so the type must be not yet
        // subscribed and accepted by both isFit and the listeners.
        boolean found = false;
        for( SubscriptionType t : available )
        {
            if( t.getId() == type.getId() )
            {
                found = true;
                break;
            }
        }
        if( !found )
        {
            throw new BGMessageException( "Подписка на данный тип недоступна договору." );
        }

        // подписка открыта (timeTo пуст), пока ее не закроют; режим задает период подписки
        if( subscription.getTimeFrom() == null )
        {
            // A start chosen by the caller is kept; only a missing one defaults to now.
            subscription.setTimeFrom( now );
        }
        // These stamps overwrite whatever the caller sent: taken now, not cancelled, by this
        // service's user.
        subscription.setSubscribeTime( now );
        subscription.setUnsubscribeTime( null );
        subscription.setUserId( userId );

        // Listeners receive the contract, type, mode and subscription and can block the save. The
        // meaning of the trailing true flag is defined by BeforeSubscribeEvent.
        BeforeSubscribeEvent event = EventProcessor.getInstance().request(
            new BeforeSubscribeEvent( subscription.getContractId(), userId, contract, type, mode, null, subscription, true ) );
        // A veto is reported with the event's message, passed through Utils.maskNull.
        if( !event.isActivate() )
        {
            throw new BGMessageException( Utils.maskNull( event.getMessage() ) );
        }
        // A listener may hand back a replacement subscription object, which is then saved instead
        // of the one received.
        if( event.getContractTariffOption() != null )
        {
            subscription = event.getContractTariffOption();
        }

        // The DAO save runs only after every check above and the event have passed.
        subscriptionDao.update( subscription, checkHistory );
    }
}
