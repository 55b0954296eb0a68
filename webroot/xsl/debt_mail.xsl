<?xml version="1.0" encoding="UTF-8"?>
<!-- Debt notice mailed by the DebtMailSender task: data/contract@title, @balance; data/task@date (the day the credit limit is lowered). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/data">
		<html>
			<body>
				<p>Уважаемый абонент!</p>
				<p>Баланс договора <b><xsl:value-of select="contract/@title"/></b> составляет <b><xsl:value-of select="contract/@balance"/></b>.</p>
				<p><xsl:value-of select="task/@date"/> кредитный лимит договора будет уменьшен, и баланс окажется ниже лимита. Пожалуйста, пополните счёт.</p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
