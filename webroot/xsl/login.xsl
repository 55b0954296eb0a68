<?xml version="1.0" encoding="UTF-8"?>
<!-- pubexecuter?module=admin&action=Login (BGAuthFilter forwards here without a login): the cabinet's login form.
     Sends user (contract title, or the text parameter of web.auth.modes mode 2) and pswd to webexecuter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/data">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title>Вход в личный кабинет</title>
				<link rel="stylesheet" href="custom.css"/>
			</head>
			<body>
				<h3>Вход в личный кабинет</h3>
				<form action="webexecuter" method="post">
					<table>
						<tr><td>Договор:</td><td><input type="text" name="user"/></td></tr>
						<tr><td>Пароль:</td><td><input type="password" name="pswd"/></td></tr>
						<tr><td></td><td><input type="submit" value="Войти"/></td></tr>
					</table>
				</form>
				<p><a href="pubexecuter?module=admin&amp;action=PasswordForgot">Забыли пароль?</a>
					| <a href="pubexecuter?module=admin&amp;action=CheckHouse">Проверить подключение дома</a></p>
				<p class="footer">© <xsl:value-of select="@year"/></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
