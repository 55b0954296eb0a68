package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Base of every tariff tree node. The fingerprint is the class name, id and all parameters sorted
 * by key, and equals and hashCode use only the fingerprint and the exact class. execute runs
 * executeImpl and runs the children only on RESULT_OK. It then always calls postExecute, which by
 * default returns the executeImpl result and can be overridden to change it.
 */
public abstract class TariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext, T extends TreeContext, W extends ThreadContext>
{
    protected final Logger logger = Logger.getLogger( getClass() );
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_OK = 1;
    
    protected final String fingerprint;
    protected final int id;

    /**
     * Sorting by key makes the fingerprint independent of the parameter map's iteration order.
     */
    private static final Comparator<Map.Entry<String, String>> fingerprintComparator =
        new Comparator<Map.Entry<String,String>>()
        {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2)
            {
                return o1.getKey().compareTo( o2.getKey() );
            }
        };

    public TariffTreeNode( int id, ParameterMap parameterMap )
    {
        this.id = id;
        // For example, class a.B with id 5 and parameters {b=2, a=1} gives "a.B:5 {a}=[1];
        // {b}=[2];".
        StringBuilder result = new StringBuilder( 100 );
        result.append( getClass().getName() ).append( ':' ).append( id );
        List<Map.Entry<String, String>> entryList = new ArrayList<Map.Entry<String,String>>( parameterMap.entrySet() );
        Collections.sort( entryList, fingerprintComparator );
        int size = entryList.size();
        for( int i=0; i<size; i++ )
        {
            Map.Entry<String, String> entry = entryList.get( i );
            result.append( " {" ).append( entry.getKey() ).append( "}=[" ).append( entry.getValue() ).append( "];" );
        }
        fingerprint = result.toString();
    }

    @Override
    public int hashCode()
    {
        return fingerprint.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Exact class comparison: a subclass node is never equal to a base-class node with the
        // same fingerprint.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        TariffTreeNode<?, ?, ?, ?> other = (TariffTreeNode<?, ?, ?, ?>) obj;
        if( !fingerprint.equals( other.fingerprint ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Each child gets this node's treeNodeId as its parent id. Child results are not collected, so
     * a cancelling child does not stop its siblings.
     */
    public void executeChildren( Long treeNodeId, AbstractTariffRequest<?> req,
                                TariffTreeNodeHolder holder, C ctx, T treeContext, W workerContext )
    {
        TariffTreeNodeHolder[] children = holder.children;
        if( children != null )
        {
            int size = children.length;
            for( int i=0; i<size; i++ )
            {
                children[i].execute( treeNodeId, req, ctx, treeContext, workerContext );
            }
        }
    }

    public int execute( Long treeNodeId, Long parentTreeNodeId, R req,
                        TariffTreeNodeHolder holder, C ctx, T treeContext, W workerContext )
    {
        int result = executeImpl( treeNodeId, parentTreeNodeId, req, ctx, treeContext, workerContext );
        if( result == RESULT_OK )
            executeChildren( treeNodeId, req, holder, ctx, treeContext, workerContext );

        // postExecute also runs when executeImpl returned RESULT_CANCEL, so subclasses see both
        // outcomes.
        return postExecute( treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext, result );
    }

    public int postExecute( Long treeNodeId, Long parentTreeNodeId, R req,
                        TariffTreeNodeHolder holder, C context, T treeContext, W workerContext, int executeResult )
    {
        return postExecuteImpl( treeNodeId, parentTreeNodeId, req, context, treeContext, workerContext, executeResult );
    }

    protected abstract int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C context, T treeContext, W workerContext );

    protected int postExecuteImpl( Long treeNodeId, Long parentTreeNodeId, R req, C context, T treeContext, W workerContext, int executeResult )
    {
        return executeResult;
    }

    /**
     * Multiplies col by a factor chosen by type: 1 for types 0 and 4, 1024, 1024² or 1024³ for
     * types 1 to 3, 60 for type 5 and 3600 for type 6. Any other type returns 0. For example, type
     * 2 with col 3 gives 3 × 1048576 = 3145728. With type 3, a col above about 8.59e9 overflows
     * long and wraps silently.
     */
    final protected long getServiceAmount( int type, long col)
    {
    	long divisor=0;
        switch (type)
        {
            case 0:
                divisor = col;
                break;
            case 1:
                divisor = col*1024L;
                break;
            case 2:
                divisor = col*1024L*1024L;
                break;
            case 3:
                divisor = col*1024L*1024L*1024L;
                break;
            case 4:
                divisor = col;
                break;
            case 5:
                divisor = col*60;
                break;
            case 6:
                divisor = col*3600;
                break;
            default:
                break;
        }
        return divisor;
    }
}
