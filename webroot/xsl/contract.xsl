<?xml version="1.0" encoding="UTF-8"?>
<!-- Contract card as HTML (executer module=contract action=ContractCard ct=html; data/@xslt="contract.xsl").
     Input: data/contract (attributes + tariff), data/contract_service, data/parameters, data/module. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/">
		<html>
			<head><title>Договор <xsl:value-of select="//contract/@title"/></title></head>
			<body>
				<xsl:apply-templates select="//contract[1]"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="contract">
		<h2>Договор <xsl:value-of select="@title"/></h2>
		<table border="1" cellspacing="0" cellpadding="3">
			<tr><td>Комментарий</td><td><xsl:value-of select="@comment"/></td></tr>
			<tr><td>Период</td><td><xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></td></tr>
			<tr><td>Лимит</td><td><xsl:value-of select="@limit"/></td></tr>
			<tr><td>Остаток</td><td><xsl:value-of select="@balance_rest"/></td></tr>
		</table>
		<xsl:if test="tariff">
			<h3>Тарифы</h3>
			<ul>
				<xsl:for-each select="tariff">
					<li><xsl:value-of select="@tariff_plan"/> (<xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/>)</li>
				</xsl:for-each>
			</ul>
		</xsl:if>
		<xsl:if test="../contract_service">
			<h3>Услуги</h3>
			<ul>
				<xsl:for-each select="../contract_service">
					<li><xsl:value-of select="@title"/> (<xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/>)</li>
				</xsl:for-each>
			</ul>
		</xsl:if>
		<xsl:if test="../parameters/*">
			<h3>Параметры</h3>
			<table border="1" cellspacing="0" cellpadding="3">
				<xsl:for-each select="../parameters/*">
					<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@value"/></td></tr>
				</xsl:for-each>
			</table>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
