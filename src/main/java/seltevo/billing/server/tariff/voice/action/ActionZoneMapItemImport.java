/*
 * Imports zone-map items for one module and map from text passed in the data parameter. doAction
 * checks that the module id and map_id are positive and that data is not empty, then hands the
 * whole text to ZoneMapItemManager.importFromFile. The static main is separate from that path: it
 * compiles one fixed pattern, runs find on one fixed sample number and prints whether it matched.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionZoneMapItemImport extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String data = getParameter("data");
		int mapId = getIntParameter("map_id",0);

		if( mid <= 0 || Utils.isEmptyString( data) || mapId <= 0)
			throw new BGIllegalArgumentException();

		ZoneMapItemManager man = new ZoneMapItemManager(con,mid);
		man.importFromFile(mapId, data);
	}
	
	public static void main(String[] args) {
		// The leading ^ binds only to the first alternative, so with find the trailing groups can
		// match anywhere in the input.
		Pattern patter = Pattern.compile("^(78((555000001)|(555000002)|(555000003)|(555000004)|(555000005)|(555000006)|(555000007)|(555000008)|(555000009)|(555000010)|(555000011)|(555000012)|(555000013)|(555000014)|(55500101[89])|(55500102[125])|(555000015)|(555000016)|(555000017)|(555000018)|(555000019)|(555000020)|(555000021)|(55500103[69])|(555000022)|(555000023)|(555000024)|(55500104[01])|(555000025)|(555000026)|(555000027)|(555000028)|(555000029)|(55500105[5-8])|(555000030)|(555000031)|(55500106[1-9])|(555000032)|(5550020[56])|(55500201)|(555000033)|(555000034)|(5550022[45])|(5550021[34])|(55500202)|(555000035)|(555000036)|(55500108[28])|(55500109[79])|(555000037)|(555000038)|(555000039)|(555000040)|(555000041)|(555000042)|(555000043)|(555000044)|(555000045)|(555000046)|(555000047)|(555000048)|(555000049)|(555000050)|(555000051)|(555000052)|(00707)|(03707)|(04707)|(05707)|(55500110[05679])|(555000053)|(555000054)|(55500111[06])|(55500112[056])|(55500113[05])))|(00[59])|(067)");
		Matcher matcher = patter.matcher("78555000099");
		System.out.println(matcher.find());
	}
}
