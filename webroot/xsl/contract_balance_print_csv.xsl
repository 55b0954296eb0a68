<?xml version="1.0" encoding="UTF-8"?>
<!-- Balance of a contract by months as CSV (";" separated).
     BalanceService.getDataSource(type=csv, mode=3): data/row (month, input_balance, payment, account, charge, output_balance);
     executer module=contract action=ContractBalanceAll output=csv (contract.csv.xslt, default this file):
     data/month[@title]/{balance,payment,charge,account}/table/data/row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/data">
		<xsl:value-of select="@contractTitle"/>;<xsl:value-of select="@date1"/>;<xsl:value-of select="@date2"/><xsl:text>&#10;</xsl:text>
		<xsl:if test="row">
			<xsl:text>Месяц;Входящий остаток;Приход;Наработка;Расход;Исходящий остаток&#10;</xsl:text>
			<xsl:for-each select="row">
				<xsl:value-of select="@month"/>;<xsl:value-of select="@input_balance"/>;<xsl:value-of select="@payment"/>;<xsl:value-of select="@account"/>;<xsl:value-of select="@charge"/>;<xsl:value-of select="@output_balance"/><xsl:text>&#10;</xsl:text>
			</xsl:for-each>
		</xsl:if>
		<xsl:for-each select="month">
			<xsl:variable name="m" select="@title"/>
			<xsl:for-each select="balance/table/data/row">
				<xsl:value-of select="$m"/>;<xsl:value-of select="@f1"/>;<xsl:value-of select="@f2"/><xsl:text>&#10;</xsl:text>
			</xsl:for-each>
			<xsl:for-each select="payment/table/data/row">
				<xsl:value-of select="@f2"/>;Приход: <xsl:value-of select="@f4"/>;<xsl:value-of select="@f3"/>;<xsl:value-of select="@f5"/><xsl:text>&#10;</xsl:text>
			</xsl:for-each>
			<xsl:for-each select="charge/table/data/row">
				<xsl:value-of select="@f2"/>;Расход: <xsl:value-of select="@f4"/>;<xsl:value-of select="@f3"/>;<xsl:value-of select="@f5"/><xsl:text>&#10;</xsl:text>
			</xsl:for-each>
			<xsl:for-each select="account/table/data/row">
				<xsl:value-of select="@f0"/>;Наработка: <xsl:value-of select="@f1"/>;<xsl:value-of select="@f2"/><xsl:text>&#10;</xsl:text>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
