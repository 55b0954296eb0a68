<?xml version="1.0" encoding="UTF-8"?>
<!-- pubexecuter?module=admin&action=CheckHouse: streets that have houses; street + house (+ frac) tells whether the house is in the directory. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/data">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title>Проверка подключения дома</title>
				<link rel="stylesheet" href="custom.css"/>
			</head>
			<body>
				<h3>Проверка подключения дома</h3>
				<xsl:if test="@status='error'"><p class="error"><xsl:value-of select="normalize-space(text())"/></p></xsl:if>
				<xsl:for-each select="house">
					<xsl:variable name="sid" select="@street"/>
					<p class="message">
						<xsl:value-of select="/data/street_list/item[@id=$sid]/@title"/>, дом <xsl:value-of select="@house"/><xsl:value-of select="@frac"/>:
						<xsl:choose>
							<xsl:when test="@connect='ok'">дом подключён.</xsl:when>
							<xsl:otherwise>дом не подключён.</xsl:otherwise>
						</xsl:choose>
					</p>
				</xsl:for-each>
				<form action="pubexecuter" method="get">
					<input type="hidden" name="module" value="admin"/>
					<input type="hidden" name="action" value="CheckHouse"/>
					Улица: <select name="street">
						<xsl:for-each select="street_list/item">
							<option value="{@id}"><xsl:if test="@id=/data/house/@street"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@title"/></option>
						</xsl:for-each>
					</select>
					дом: <input type="text" name="house" size="4"/>
					дробь: <input type="text" name="frac" size="3"/>
					<input type="submit" value="Проверить"/>
				</form>
				<p><a href="pubexecuter?module=admin&amp;action=Login">Вход в личный кабинет</a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
