/*
 * Turns one module's tree of geographic codes into a digit trie and walks a dialled number through
 * it to pick the destination. The trie is built once in the constructor, and find only reads it.
 */
package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.server.tariff.voice.bean.GeographicCode;
import seltevo.billing.server.tariff.voice.bean.GeographicCodeManager;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.common.Utils;

public class CodeFinder{

	private FindItem rootItem = new FindItem();

	
	public CodeFinder(Connection con, int mid) {
		load(con, mid);
	}
	
	private void load(Connection con, int mid) {
		GeographicCodeManager manager = new GeographicCodeManager(con, mid);
		GeographicCode root = manager.getRootCode();
		loadSubItems(root, rootItem, 1);
	}

	private void loadSubItems(GeographicCode code, FindItem root, int level) {
		List<GeographicCode> subList = code.getSubList();
		if (subList != null) {
			for(GeographicCode childCode : subList){
				// Every code is inserted from the trie root, however deep it sits in the code
				// tree. A child code such as 7495 under 7 therefore reuses node 7 and adds 4, 9
				// and 5.
				FindItem currentItem = root;
				String prefix = childCode.getCode();
				int size = prefix.length();
				// Берем каждый символ в коде
				for (int i = 0; i < size; i++) {
					int digit = Utils.parseInt(prefix.substring(i, i + 1));
					// В текущем элементе ищем
					FindItem item = currentItem.getSubItem(digit);
					// Если не найден, то добавляем к текущему элементу
					if (item == null) {
						item = new FindItem();
						currentItem.addSubItem(digit, item);
					}
					currentItem = item;
					// Only the last digit's node gets the destination data, and a repeated code
					// overwrites the earlier one.
					if (i == size - 1) {
						currentItem.setId(childCode.getDestId());
						currentItem.setLevel(level);
						currentItem.setStartLevel(childCode.getStartLevel());
						currentItem.setEndLevel(childCode.getEndLevel());
					}
				}
				// Level grows by one per tree depth, starting at 1 for the root's direct children.
				loadSubItems(childCode, root, level + 1);
			}
		}
	}

	public void find(ZoneDestFindRequest req) {
		req.currentPosition = 0;
		req.whatSet = ZoneDestFindRequest.SET_DEST;
		rootItem.find(req);
	}
	
}
