<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.w3c.dom.*" %><%!
	// Public pages in jsp mode (pubexecuter?...&ct=jsp, when the action names no page of its own): the action's XML shown as nested lists.
	static String esc( String s )
	{
		return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}

	static void dump( Element el, StringBuilder sb )
	{
		sb.append( "<li><b>" ).append( esc( el.getTagName() ) ).append( "</b>" );
		NamedNodeMap attrs = el.getAttributes();
		for( int i = 0; i < attrs.getLength(); i++ )
		{
			sb.append( ' ' ).append( esc( attrs.item( i ).getNodeName() ) ).append( '=' ).append( esc( attrs.item( i ).getNodeValue() ) );
		}
		StringBuilder children = new StringBuilder();
		for( Node n = el.getFirstChild(); n != null; n = n.getNextSibling() )
		{
			if( n instanceof Element ) dump( (Element)n, children );
			else if( n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0 ) sb.append( ": " ).append( esc( n.getNodeValue().trim() ) );
		}
		if( children.length() > 0 ) sb.append( "<ul>" ).append( children ).append( "</ul>" );
		sb.append( "</li>" );
	}
%><%
	Element root = (Element)request.getAttribute( "rootNode" );
	StringBuilder sb = new StringBuilder();
	if( root != null ) dump( root, sb );
%><html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
<title><%= esc( request.getParameter( "action" ) ) %></title>
<link rel="stylesheet" href="custom.css"/>
</head>
<body>
<ul><%= sb %></ul>
<p><a href="pubexecuter?module=admin&amp;action=Login">Вход в личный кабинет</a></p>
</body>
</html>
