<?xml version="1.0" encoding="UTF-8"?>
<!-- pubexecuter?module=admin&action=PasswordForgot: contract + e-mail; the server mails a one-time link (passwordOnce).
     error/@id: contractNotFound, emailNotFound, emailNotValid, authModeNotSetByContract; ok = the mail is sent. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/data">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title>Восстановление пароля</title>
				<link rel="stylesheet" href="custom.css"/>
			</head>
			<body>
				<h3>Восстановление пароля</h3>
				<xsl:if test="@status='error'"><p class="error"><xsl:value-of select="normalize-space(text())"/></p></xsl:if>
				<xsl:for-each select="error">
					<p class="error">
						<xsl:choose>
							<xsl:when test="@id='contractNotFound'">Договор «<xsl:value-of select="@userName"/>» не найден.</xsl:when>
							<xsl:when test="@id='emailNotFound'">Для договора «<xsl:value-of select="@userName"/>» не задан адрес e-mail.</xsl:when>
							<xsl:when test="@id='emailNotValid'">Адрес <xsl:value-of select="@email"/> не совпадает с адресом договора «<xsl:value-of select="@userName"/>».</xsl:when>
							<xsl:when test="@id='authModeNotSetByContract'">Восстановление пароля для этого способа входа недоступно.</xsl:when>
							<xsl:otherwise>Ошибка (<xsl:value-of select="@id"/>).</xsl:otherwise>
						</xsl:choose>
					</p>
				</xsl:for-each>
				<xsl:choose>
					<xsl:when test="ok">
						<p>Письмо со ссылкой для входа отправлено на адрес договора.</p>
					</xsl:when>
					<xsl:otherwise>
						<form action="pubexecuter" method="post">
							<input type="hidden" name="module" value="admin"/>
							<input type="hidden" name="action" value="PasswordForgot"/>
							<table>
								<tr><td>Договор:</td><td><input type="text" name="contract"/></td></tr>
								<tr><td>E-mail:</td><td><input type="text" name="email"/></td></tr>
								<tr><td></td><td><input type="submit" value="Отправить"/></td></tr>
							</table>
						</form>
					</xsl:otherwise>
				</xsl:choose>
				<p><a href="pubexecuter?module=admin&amp;action=Login">Вход</a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
