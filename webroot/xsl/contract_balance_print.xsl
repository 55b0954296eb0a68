<?xml version="1.0" encoding="UTF-8"?>
<!-- Balance of a contract by months as HTML.
     BalanceService.getDataSource(type=html, mode=3): data/row (month, input_balance, payment, account, charge, output_balance);
     executer module=contract action=ContractBalanceAll ct=html with contract.xslt=contract_balance_print.xsl:
     data/month[@title]/{balance,payment,charge,account}/table/data/row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<head><title>Баланс договора <xsl:value-of select="@contractTitle"/></title></head>
			<body>
				<h2>Баланс договора <xsl:value-of select="@contractTitle"/></h2>
				<p><xsl:value-of select="@comment"/></p>
				<p>Период: <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></p>
				<xsl:if test="row">
					<table border="1" cellspacing="0" cellpadding="3">
						<tr><th>Месяц</th><th>Входящий остаток</th><th>Приход</th><th>Наработка</th><th>Расход</th><th>Исходящий остаток</th></tr>
						<xsl:for-each select="row">
							<tr><td><xsl:value-of select="@month"/></td><td><xsl:value-of select="@input_balance"/></td><td><xsl:value-of select="@payment"/></td>
								<td><xsl:value-of select="@account"/></td><td><xsl:value-of select="@charge"/></td><td><xsl:value-of select="@output_balance"/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:if>
				<xsl:apply-templates select="month"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="month">
		<h3><xsl:value-of select="@title"/></h3>
		<table border="1" cellspacing="0" cellpadding="3">
			<xsl:for-each select="balance/table/data/row">
				<tr><td><xsl:value-of select="@f1"/></td><td><xsl:value-of select="@f2"/></td></tr>
			</xsl:for-each>
		</table>
		<xsl:if test="payment/table/data/row | charge/table/data/row | account/table/data/row">
			<table border="1" cellspacing="0" cellpadding="3">
				<tr><th>Дата</th><th>Операция</th><th>Сумма</th><th>Комментарий</th></tr>
				<xsl:for-each select="payment/table/data/row">
					<tr><td><xsl:value-of select="@f2"/></td><td>Приход: <xsl:value-of select="@f4"/></td><td><xsl:value-of select="@f3"/></td><td><xsl:value-of select="@f5"/></td></tr>
				</xsl:for-each>
				<xsl:for-each select="charge/table/data/row">
					<tr><td><xsl:value-of select="@f2"/></td><td>Расход: <xsl:value-of select="@f4"/></td><td><xsl:value-of select="@f3"/></td><td><xsl:value-of select="@f5"/></td></tr>
				</xsl:for-each>
				<xsl:for-each select="account/table/data/row">
					<tr><td><xsl:value-of select="@f0"/></td><td>Наработка: <xsl:value-of select="@f1"/></td><td><xsl:value-of select="@f2"/></td><td></td></tr>
				</xsl:for-each>
			</table>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
