<?xml version="1.0" encoding="UTF-8"?>
<!-- pubexecuter?module=admin&action=authError (BGAuthFilter forwards here when a login fails): error/@id is
     passwordInvalid, accountLock (with lockTime, lockSeconds), loginNotFound; then the login form again. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/data">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title>Ошибка входа</title>
				<link rel="stylesheet" href="custom.css"/>
			</head>
			<body>
				<h3>Ошибка входа</h3>
				<xsl:for-each select="error">
					<p class="error">
						<xsl:choose>
							<xsl:when test="@id='passwordInvalid'">Неверный пароль для договора «<xsl:value-of select="@userName"/>».</xsl:when>
							<xsl:when test="@id='loginNotFound'">Договор «<xsl:value-of select="@userName"/>» не найден.</xsl:when>
							<xsl:when test="@id='accountLock'">Вход для «<xsl:value-of select="@userName"/>» заблокирован.</xsl:when>
							<xsl:otherwise>Ошибка входа (<xsl:value-of select="@id"/>).</xsl:otherwise>
						</xsl:choose>
						<xsl:if test="@lockTime">
							Следующая попытка возможна после <xsl:value-of select="@lockTime"/> (через <xsl:value-of select="@lockSeconds"/> с).
						</xsl:if>
					</p>
				</xsl:for-each>
				<form action="webexecuter" method="post">
					<table>
						<tr><td>Договор:</td><td><input type="text" name="user" value="{error/@userName}"/></td></tr>
						<tr><td>Пароль:</td><td><input type="password" name="pswd"/></td></tr>
						<tr><td></td><td><input type="submit" value="Войти"/></td></tr>
					</table>
				</form>
				<p><a href="pubexecuter?module=admin&amp;action=PasswordForgot">Забыли пароль?</a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
