/*
 * Node that consumes a leading part of the dialed number. The prefix regex is anchored at the
 * start and matched against the still-unconsumed rest of phoneTo. On a match, the matched text is
 * cut off and the remainder is stored in phoneToRest, so nested prefix nodes continue from where
 * this one stopped; optional dest and zone values are also written to the request. postExecuteImpl
 * marks the request accepted after an OK result, and executeImpl then skips any accepted request.
 */
package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.common.ParameterMap;

public class PrefixPartTariffTreeNode extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost>, TariffContext>
{
    private final Pattern pattern;
    private final int dest;
    private final int zone;

    public PrefixPartTariffTreeNode( int id, ParameterMap parameterMap ) {
        super( id, parameterMap );
        Pattern pattern = null;
        String prefix = parameterMap.get( "prefix", null );
        if( prefix != null ) {
            try {
                // Wrapping the prefix in "^(...)" anchors every alternative at the start: prefix
                // "7|8" becomes ^(7|8), which matches "8495" and leaves "495" as the rest.
                pattern = Pattern.compile( new StringBuilder( "^(" ).append( prefix ).append( ")" ).toString() );
            } catch( Exception ex ) {
                // A pattern that fails to compile is only printed, so pattern stays null and
                // executeImpl then always returns RESULT_CANCEL.
                System.err.println( new StringBuilder( "Error prefix compile: " ).append( prefix ).toString() );
            }
        }
        this.pattern = pattern;
        dest = parameterMap.getInt( "dest", 0 );
        zone = parameterMap.getInt( "zone", 0 );
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost> req, TariffContext context ) {
        if( req.phoneTo != null && pattern != null && !req.isAccepted() ) {
            // The first prefix node in a chain sees a null rest and starts from the full number.
            String phoneRest = req.phoneToRest;
            if( phoneRest == null ) {
                phoneRest = req.phoneTo;
            }
            Matcher m = pattern.matcher( phoneRest );
            if( m.find() ) {
                String eqPart = m.group( 0 );
                phoneRest = phoneRest.substring( eqPart.length() );
                req.phoneToRest = phoneRest;
                // A dest or zone of zero or less leaves the value set by an earlier node
                // unchanged.
                if( dest > 0 ) {
                    req.dest = dest;
                }
                if( zone > 0 ) {
                    req.zone = zone;
                }
                return RESULT_OK;
            }
        }
        return RESULT_CANCEL;
    }

    @Override
    protected int postExecuteImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneTariffRequest.AbstractPhoneServiceCost> req, TariffContext ctx, int executeResult ) {
        // Marking the request accepted here, rather than in executeImpl, sets the flag only after
        // an OK result.
        if( executeResult == RESULT_OK ) {
            req.setAccepted( true );
        }
        return executeResult;
    }
}
