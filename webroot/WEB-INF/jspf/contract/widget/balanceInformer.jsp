<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	// Balance informer widget (webexecuter?action=GetBalanceInformerData&operation=html): a small block that asks the same action
	// for the balance as JSON ({"sum": "..."}) and shows it with the currency title.
	String currency = String.valueOf( request.getAttribute( "currencyTitleMedium" ) ).replace( "&", "&amp;" ).replace( "<", "&lt;" );
%><div class="balanceInformer">Баланс: <span id="balanceInformerSum">…</span> <%= currency %></div>
<script type="text/javascript">
(function() {
	var xhr = new XMLHttpRequest();
	xhr.open( "GET", "webexecuter?action=GetBalanceInformerData&rand=" + new Date().getTime(), true );
	xhr.onreadystatechange = function() {
		if( xhr.readyState == 4 && xhr.status == 200 ) {
			try { document.getElementById( "balanceInformerSum" ).innerHTML = JSON.parse( xhr.responseText ).sum; } catch( e ) { }
		}
	};
	xhr.send();
})();
</script>
