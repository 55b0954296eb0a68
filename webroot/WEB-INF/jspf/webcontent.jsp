<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, java.beans.*, java.lang.reflect.*, java.text.SimpleDateFormat" %><%!
	// Subscriber cabinet page for the actions that answer through request attributes (WebExecuter forwards here in jsp mode):
	// header, menu, error, the action's form, then the action's dataMap shown as tables.

	static String esc( Object o )
	{
		if( o == null ) return "";
		String s;
		if( o instanceof Date ) s = new SimpleDateFormat( "dd.MM.yyyy HH:mm" ).format( (Date)o );
		else if( o instanceof Calendar ) s = new SimpleDateFormat( "dd.MM.yyyy" ).format( ((Calendar)o).getTime() );
		else s = String.valueOf( o );
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}

	static boolean simple( Object o )
	{
		return o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Character
			|| o instanceof Date || o instanceof Calendar || o instanceof Enum || o.getClass().isPrimitive();
	}

	/** Bean properties (getters) of a value, in name order. */
	static Map<String, Object> props( Object o )
	{
		Map<String, Object> map = new TreeMap<String, Object>();
		try
		{
			for( PropertyDescriptor pd : Introspector.getBeanInfo( o.getClass(), Object.class ).getPropertyDescriptors() )
			{
				Method m = pd.getReadMethod();
				if( m != null && m.getParameterTypes().length == 0 )
				{
					try { map.put( pd.getName(), m.invoke( o ) ); } catch( Exception e ) { }
				}
			}
		}
		catch( Exception e ) { }
		return map;
	}

	static String render( Object o, int depth )
	{
		if( simple( o ) ) return esc( o );
		if( depth > 3 ) return esc( o );
		StringBuilder sb = new StringBuilder();
		if( o instanceof Map )
		{
			sb.append( "<table border=\"1\" cellpadding=\"3\">" );
			for( Object e : ((Map<?, ?>)o).entrySet() )
			{
				Map.Entry<?, ?> me = (Map.Entry<?, ?>)e;
				sb.append( "<tr><td>" ).append( esc( me.getKey() ) ).append( "</td><td>" ).append( render( me.getValue(), depth + 1 ) ).append( "</td></tr>" );
			}
			return sb.append( "</table>" ).toString();
		}
		Collection<?> list = null;
		if( o instanceof Collection ) list = (Collection<?>)o;
		else if( o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive() ) list = Arrays.asList( (Object[])o );
		if( list != null )
		{
			if( list.isEmpty() ) return "(пусто)";
			sb.append( "<table border=\"1\" cellpadding=\"3\">" );
			for( Object item : list )
			{
				sb.append( "<tr>" );
				if( simple( item ) ) sb.append( "<td>" ).append( esc( item ) ).append( "</td>" );
				else if( item.getClass().isArray() ) for( Object cell : (Object[])item ) sb.append( "<td>" ).append( render( cell, depth + 1 ) ).append( "</td>" );
				else if( item instanceof Map ) sb.append( "<td>" ).append( render( item, depth + 1 ) ).append( "</td>" );
				else for( Map.Entry<String, Object> p : props( item ).entrySet() ) sb.append( "<td>" ).append( esc( p.getKey() ) ).append( ": " ).append( render( p.getValue(), depth + 1 ) ).append( "</td>" );
				sb.append( "</tr>" );
			}
			return sb.append( "</table>" ).toString();
		}
		Map<String, Object> p = props( o );
		if( p.isEmpty() ) return esc( o );
		return render( p, depth );
	}

	/** One bean property (its getter only). */
	/** A message an action left in the header bgbilling-message / bgbilling-error (Base64 of UTF-8). */
	static String header( HttpServletResponse response, String name )
	{
		String v = response.getHeader( name );
		if( v == null ) return null;
		try { return new String( java.util.Base64.getMimeDecoder().decode( v ), "UTF-8" ); } catch( Exception e ) { return v; }
	}

	static Object bean( Object o, String name )
	{
		if( o == null ) return null;
		try
		{
			for( PropertyDescriptor pd : Introspector.getBeanInfo( o.getClass(), Object.class ).getPropertyDescriptors() )
			{
				if( pd.getName().equals( name ) && pd.getReadMethod() != null ) return pd.getReadMethod().invoke( o );
			}
		}
		catch( Exception e ) { }
		return null;
	}
%><%
	String action = String.valueOf( request.getAttribute( "action" ) );
	Object contract = request.getAttribute( "contract" );
	Map<?, ?> dataMap = (Map<?, ?>)request.getAttribute( "dataMap" );
	if( dataMap == null ) dataMap = new HashMap<Object, Object>();
	Object[] errorStatus = (Object[])request.getAttribute( "errorStatus" );
	List<?> menu = (List<?>)request.getAttribute( "menuItemList" );
	List<?> subs = (List<?>)request.getAttribute( "subContractList" );
	Object superContract = request.getAttribute( "superContract" );
	Set<String> shown = new HashSet<String>();
%><html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
<title>Личный кабинет: <%= esc( bean( contract, "title" ) ) %></title>
<link rel="stylesheet" href="custom.css"/>
</head>
<body>
<div class="header">
	<b>Договор <%= esc( bean( contract, "title" ) ) %></b> <%= esc( bean( contract, "comment" ) ) %>
<%	if( superContract != null || ( subs != null && !subs.isEmpty() ) ) { %>
	<br/>Договоры:
<%		List<Object> all = new ArrayList<Object>();
		if( superContract != null ) all.add( superContract );
		if( subs != null ) all.addAll( subs );
		for( Object c : all ) { %>
		<a href="webexecuter?action=<%= esc( "menu".equals( action ) ? "" : action ) %>&amp;contractId=<%= esc( bean( c, "id" ) ) %>"><%= esc( bean( c, "title" ) ) %></a>
<%		}
	} %>
</div>
<ul class="menu">
	<li><a href="webexecuter">Главная</a></li>
<%	if( menu != null ) for( Object item : menu ) { %>
	<li><a href="webexecuter?action=<%= esc( bean( item, "action" ) ) %>&amp;mid=<%= esc( bean( item, "moduleId" ) ) %>&amp;module=<%= esc( bean( item, "module" ) ) %>"><%= esc( bean( item, "title" ) ) %></a></li>
<%	} %>
</ul>
<div class="content">
<%	String headerMessage = header( response, "bgbilling-message" ), headerError = header( response, "bgbilling-error" );
	if( errorStatus != null ) { %><p class="error"><%= esc( errorStatus[1] ) %></p><% }
	else if( headerError != null ) { %><p class="error"><%= esc( headerError ) %></p><% }
	if( headerMessage != null ) { %><p class="message"><%= esc( headerMessage ) %></p><% }
	if( dataMap.get( "error" ) != null ) { shown.add( "error" ); %><p class="error"><%= esc( dataMap.get( "error" ) ) %></p><% }
	if( dataMap.get( "message" ) != null ) { shown.add( "message" ); %><p class="message"><%= esc( dataMap.get( "message" ) ) %></p><% }

	if( "menu".equals( action ) ) {
		shown.add( "newsList" ); %>
	<h3>Новости</h3>
<%		List<?> news = (List<?>)dataMap.get( "newsList" );
		if( news == null || news.isEmpty() ) { %><p>Новостей нет.</p><% }
		else for( Object n : news ) { %>
	<p><b><%= esc( bean( n, "date" ) ) %> <%= esc( bean( n, "title" ) ) %></b><br/><%= esc( bean( n, "text" ) ) %></p>
<%		}
	} else if( "ChangePassword".equals( action ) ) {
		shown.add( "status" );
		if( "ok".equals( dataMap.get( "status" ) ) ) { %><p class="message">Пароль изменён.</p><% } %>
	<h3>Смена пароля</h3>
	<form action="webexecuter" method="post">
		<input type="hidden" name="action" value="ChangePassword"/>
		<input type="hidden" name="command" value="change"/>
		Новый пароль: <input type="password" name="pswd1"/>
		Ещё раз: <input type="password" name="pswd2"/>
		<input type="submit" value="Сменить"/>
	</form>
<%	} else if( "ContractLimit".equals( action ) ) {
		shown.add( "limit" ); shown.add( "moveList" ); shown.add( "dMap" ); shown.add( "year" ); shown.add( "month" ); %>
	<h3>Лимит: <%= esc( dataMap.get( "limit" ) ) %></h3>
<%		if( dataMap.get( "contractLimitParameters" ) != null ) { %>
	<form action="webexecuter" method="post">
		<input type="hidden" name="action" value="ContractLimit"/>
		Временно понизить лимит на сумму <input type="text" name="summ" size="8"/>
		на <input type="text" name="days" size="3"/> дн.
		<input type="submit" value="Понизить"/>
	</form>
<%		} %>
	<h4>Изменения лимита за <%= esc( dataMap.get( "month" ) ) %>.<%= esc( dataMap.get( "year" ) ) %></h4>
	<%= render( dataMap.get( "moveList" ), 0 ) %>
<%	} else if( "MemoTable".equals( action ) ) {
		shown.add( "memoList" ); %>
	<h3>Примечания</h3>
	<table border="1" cellpadding="3"><tr><th>Дата</th><th>Тема</th></tr>
<%		List<?> memos = (List<?>)dataMap.get( "memoList" );
		if( memos != null ) for( Object m : memos ) { %>
		<tr><td><%= esc( bean( m, "time" ) ) %></td><td><a href="webexecuter?action=Memo&amp;id=<%= esc( bean( m, "id" ) ) %>"><%= esc( bean( m, "subject" ) ) %></a></td></tr>
<%		} %>
	</table>
<%	} else if( "Memo".equals( action ) ) {
		shown.add( "contractMemo" );
		Object m = dataMap.get( "contractMemo" ); %>
	<h3><%= esc( bean( m, "subject" ) ) %></h3>
	<p><%= esc( bean( m, "time" ) ) %></p>
	<pre><%= esc( bean( m, "comment" ) ) %></pre>
	<p><a href="webexecuter?action=MemoTable">К списку</a></p>
<%	} else if( "NotificationTable".equals( action ) ) {
		shown.add( "notificationList" ); %>
	<h3>Уведомления</h3>
	<table border="1" cellpadding="3"><tr><th>Дата</th><th>Заголовок</th><th></th></tr>
<%		List<?> list = (List<?>)dataMap.get( "notificationList" );
		if( list != null ) for( Object n : list ) {
			boolean read = Boolean.TRUE.equals( bean( n, "read" ) ); %>
		<tr><td><%= esc( bean( n, "date" ) ) %></td>
			<td><a href="webexecuter?action=Notification&amp;id=<%= esc( bean( n, "id" ) ) %>"><%= read ? "" : "<b>" %><%= esc( bean( n, "title" ) ) %><%= read ? "" : "</b>" %></a></td>
			<td><a href="webexecuter?action=NotificationTable&amp;command=delete&amp;id=<%= esc( bean( n, "id" ) ) %>">удалить</a></td></tr>
<%		} %>
	</table>
<%	} else if( "Notification".equals( action ) ) {
		shown.add( "contractNotification" );
		Object n = dataMap.get( "contractNotification" );
		if( n == null || n instanceof Number ) { %><p>Уведомление недоступно.</p><% } else { %>
	<h3><%= esc( bean( n, "title" ) ) %></h3>
	<p><%= esc( bean( n, "date" ) ) %></p>
	<pre><%= esc( bean( n, "text" ) ) %></pre>
<%		} %>
	<p><a href="webexecuter?action=NotificationTable">К списку</a></p>
<%	} else if( "Cards".equals( action ) ) {
		shown.add( "cards" ); %>
	<h3>Карточки договора</h3>
	<ul>
<%		List<?> cards = (List<?>)dataMap.get( "cards" );
		if( cards != null ) for( Object c : cards ) { %>
		<li><a href="webexecuter?action=GetCards&amp;id=<%= esc( bean( c, "id" ) ) %>&amp;title=<%= esc( bean( c, "titleEncode" ) ) %>"><%= esc( bean( c, "title" ) ) %></a> (PDF)</li>
<%		} %>
	</ul>
<%	} else if( "AdditionalAction".equals( action ) ) {
		shown.add( "actionList" ); shown.add( "report" );
		if( dataMap.get( "report" ) != null ) { %><pre><%= esc( dataMap.get( "report" ) ) %></pre><% } %>
	<h3>Дополнительные действия</h3>
<%		List<?> list = (List<?>)dataMap.get( "actionList" );
		if( list == null || list.isEmpty() ) { %><p>Действий нет.</p><% }
		else for( Object a : list ) { %>
	<p><a href="webexecuter?action=AdditionalAction&amp;action_id=<%= esc( bean( a, "id" ) ) %>"><%= esc( bean( a, "title" ) ) %></a></p>
<%		}
	} else if( "ContractParameters".equals( action ) ) {
		shown.add( "paramList" ); shown.add( "paramValue" );
		Map<?, ?> values = (Map<?, ?>)dataMap.get( "paramValue" );
		List<?> params = (List<?>)dataMap.get( "paramList" ); %>
	<h3>Параметры договора</h3>
	<table border="1" cellpadding="3">
<%		if( params != null ) for( Object p : params ) {
			Object id = bean( p, "id" );
			Object value = null;
			if( values != null ) { value = values.get( id ); if( value == null ) value = values.get( String.valueOf( id ) ); } %>
		<tr><td><%= esc( bean( p, "title" ) ) %></td><td><%= render( value, 1 ) %></td></tr>
<%		} %>
	</table>
<%	} else if( "DistributeBalance".equals( action ) ) {
		shown.add( "subs" ); shown.add( "freeAmoun" ); %>
	<h3>Распределение средств</h3>
	<p>Свободные средства: <b><%= esc( dataMap.get( "freeAmoun" ) ) %></b></p>
	<form action="webexecuter" method="post">
		<input type="hidden" name="action" value="DistributeBalance"/><input type="hidden" name="commit" value="1"/><input type="hidden" name="ct" value="jsp"/>
		<table border="1" cellpadding="3">
<%		List<?> list = (List<?>)dataMap.get( "subs" );
		if( list != null ) for( Object r : list ) { String[] row = (String[])r; %>
			<tr><td><%= esc( row[1] ) %></td><td><%= esc( row[2] ) %></td><td><%= esc( row[3] ) %></td><td><input type="text" name="<%= esc( row[0] ) %>" size="8"/></td></tr>
<%		} %>
		</table>
		<input type="submit" value="Перенести"/>
	</form>
<%	} else { %>
	<h3><%= esc( action ) %></h3>
<%	}
	// the rest of the action's data
	for( Object e : dataMap.entrySet() ) {
		Map.Entry<?, ?> me = (Map.Entry<?, ?>)e;
		if( shown.contains( String.valueOf( me.getKey() ) ) ) continue; %>
	<h4><%= esc( me.getKey() ) %></h4>
	<%= render( me.getValue(), 0 ) %>
<%	} %>
</div>
</body>
</html>
