package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.math.MathContext;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст выполнения тарифа.
 *
 */
public class TariffContext
{
    private static final Logger logger = Logger.getLogger( TariffContext.class );

    /** контекст для BigDecimal вычислений */
    public final MathContext mc;
    /** время с которого действует тариф */
    private final Date fromTime;

    /**
     * Кэш опций идентификатор договора <-> набор опций.
     */
    private final ConcurrentMap<Integer, ContractTariffOptionList> contractOptions = new ConcurrentHashMap<>();
    /** опция, указывающая как необходимо получать список опций договора */
    private boolean tariffOptionEnable = true;

    /**
     * Конструктор.
     *
     * @param mathContext контекст BigDecimal арифметики
     * @param fromTime    время с которого действует тариф
     */
    public TariffContext( MathContext mathContext, Date fromTime )
    {
        this.mc = mathContext;
        this.fromTime = fromTime;
    }

    /**
     * Конструктор с дефолтным контекстом BigDecimal арифметики.
     *
     * @param fromTime    время с которого действует тариф
     */
    public TariffContext( Date fromTime )
    {
        // DECIMAL128 keeps 34 significant digits with half-even rounding.
        this( MathContext.DECIMAL128, fromTime );
    }

    /**
     * Создает новый TreeContext.
     *
     * @param tariffModuleTree дерево тарифа
     * @return новый тариф контекст
     */
    public TreeContext createTreeContext( TariffModuleTree tariffModuleTree )
    {
        return new TreeContext( tariffModuleTree );
    }

    /**
     * Устанавливает настройку получения опций договора
     *
     * @param tariffOptionEnable настройка
     */
    public void setTariffOptionEnable( boolean tariffOptionEnable )
    {
        this.tariffOptionEnable = tariffOptionEnable;
    }

    /** счетчик обращений к кэшу */
    private final AtomicInteger cacheCounter = new AtomicInteger();
    /** общий лист опций, для полки в кэше, если tariffOptionEnable не установлен, и не нужно откидываться в БД */
    @SuppressWarnings("unchecked")
    private static final List<ContractTariffOptionList.OptionItem> EMPTY_OPTION_LIST = Collections.emptyList();

    /**
     * Получит список опций на текущее время тарифицирования для договора.
     *
     * @param connectionSet пул соединений
     * @param contractId идентификатор договора
     * @return список опций
     */
    public ContractTariffOptionList getContractTariffOptionList( ConnectionSet connectionSet, int contractId )
    {
        // Options are cached per contract for the life of this context and are always loaded for
        // fromTime, not for each request time.
        ContractTariffOptionList result = contractOptions.get( contractId );
        if( result == null )
        {
            // Changing tariffOptionEnable affects only contracts that are not cached yet.
            if( tariffOptionEnable )
            {
                try
                {
                    contractOptions.put( contractId, result = ContractTariffOptionDao.getContractRealtimeTariffOptionList( connectionSet.getConnection(), contractId, fromTime ) );
                    // The counter goes down on each load and up on each cache hit.
                    cacheCounter.decrementAndGet();
                }
                catch( SQLException e )
                {
                    // On a database error nothing is cached and null is returned, so the next call
                    // tries again.
                    logger.error( e.getMessage(), e );
                }
            }
            else
            {
                // With options disabled, every contract gets an empty list without a database
                // call.
                contractOptions.put( contractId, result = new ContractTariffOptionList( EMPTY_OPTION_LIST ) );
            }
        }
        else
        {
            cacheCounter.incrementAndGet();
        }

        return result;
    }
}
